/*
 * Reacts to connectivity broadcasts by rebroadcasting the network state as a "NETWORK_STATUS"
 * intent with a boolean INTERNET_AVAILABLE extra. When the active network is usable, it first asks
 * the default ProxySelector which proxy a fixed http URI would use. It then broadcasts
 * "NOPROXY_INTERNET" with PROXY_STATUS -1 for no proxy, DIRECT or SOCKS, or 1 for HTTP. When that
 * proxy broadcast is sent, it always goes out before the status broadcast.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class ReachabilityMonitor extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null result means there is no active network, handled by the outer else branch.
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

    Intent initentinternet = new Intent("NETWORK_STATUS");
    if (activeNetwork != null) {
      // The network counts as down only when it is neither available nor connected; either flag
      // alone leads to the proxy check.
      if (!activeNetwork.isAvailable() && !activeNetwork.isConnected()) {
        initentinternet.putExtra("INTERNET_AVAILABLE", false);
      } else {
        try {
          ProxySelector defaultProxySelector = ProxySelector.getDefault();

          URI uri = new URI("http://google.com");
          List<Proxy> proxylist = defaultProxySelector.select(uri);

          // Only the first proxy in the list is examined; other proxy types send no proxy
          // broadcast.
          Proxy proxy = proxylist.get(0);

          if (proxy == Proxy.NO_PROXY || proxy.type() == Proxy.Type.DIRECT
              || proxy.type() == Proxy.Type.SOCKS) {

            Intent intentproxy = new Intent("NOPROXY_INTERNET");
            intentproxy.putExtra("PROXY_STATUS", -1); // no need
                                                      // set
                                                      // proxy
            context.sendBroadcast(intentproxy);

          } else if (proxy.type() == Proxy.Type.HTTP) {

            Intent intentproxy = new Intent("NOPROXY_INTERNET");
            intentproxy.putExtra("PROXY_STATUS", 1); // set proxy
                                                     // needed
            context.sendBroadcast(intentproxy);

          }

        } catch (URISyntaxException e) {
          // A URI failure is only logged, and internet is still reported as available below.
          e.printStackTrace();
        }
        // Set regardless of what the proxy check found.
        initentinternet.putExtra("INTERNET_AVAILABLE", true);
      }
    } else {
      initentinternet.putExtra("INTERNET_AVAILABLE", false);
    }
    // Sent on every path, after any proxy broadcast.
    context.sendBroadcast(initentinternet);
  }
}
