/*
 * Keeps a client's web sessions with a locator server and with the hosts it points to. WebLogin
 * runs the account login, computer lookup, host login, wakeup and password flows, and each step
 * sends one HttpReq and reads its outcome from redirect locations and X-IIT response headers into
 * a numeric retCode. HttpReq builds a new HTTP client for its request, whose HTTPS context offers
 * the client certificate that KeystoreManager keeps in a private keystore file under the alias in
 * csAlias, and it applies the proxy settings held in shared preferences. The session cookie passes
 * between steps through HttpReq's static sessionCookie, which saveSessionId sets and constructors
 * given no cookie reuse, so the order of calls decides which session a request carries. The
 * SessionManager thread waits until its holder reports a connection, then polls WebLogin.sessalive
 * until the session ends, shows a message and finishes the application.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.ParseException;
import ch.boye.httpclientandroidlib.ProtocolException;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.auth.AuthScope;
import ch.boye.httpclientandroidlib.auth.MalformedChallengeException;
import ch.boye.httpclientandroidlib.auth.UsernamePasswordCredentials;
import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.client.CredentialsProvider;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.client.protocol.HttpClientContext;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeLayeredSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.scheme.SocketFactory;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.impl.auth.BasicScheme;
import ch.boye.httpclientandroidlib.impl.client.BasicAuthCache;
import ch.boye.httpclientandroidlib.impl.client.BasicCredentialsProvider;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultRedirectHandler;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.impl.cookie.BasicClientCookie;
import ch.boye.httpclientandroidlib.message.BasicHeader;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.protocol.HttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SessionManager
	extends Thread
{
	private static final int DEBUG = 0;
	/**
	 * Alias of the client certificate entry in the keystore file; static, so the SSL setup in
	 * HttpReq and SimpleSSLSocketFactory reads whatever KeystoreManager.setCertAlias stored last,
	 * and null means no client certificate is offered.
	 */
	static String csAlias;
	String sURL;
     ActivityHolder activityHolder;

	/**
	 * Milliseconds that run sleeps between two session checks while sessalive keeps returning -1.
	 */
	long iTimeOut;
    /**
     * Latches to true once the holder first reports a connection; IsConnected never sets it back
     * to false.
     */
    boolean bConnected;

	final private WebLogin webLogin; 


	/**
	 * Also sets the static staticViewer and ctx, which KeystoreManager's file access and HttpReq's
	 * preference lookups read, so building this thread makes those usable by the nested classes.
	 */
	SessionManager(String sURL, long iTimeOut, ActivityHolder activityHolder, WebLogin webLogin, Context ctx) {
        bConnected = false;
		this.sURL = sURL;
		this.iTimeOut = iTimeOut;
        staticViewer = activityHolder.getApplication();
		this.activityHolder = activityHolder;
		this.webLogin = webLogin;
		SessionManager.ctx = ctx;
	}
	
	public static Context ctx = null;

	/**
	 * Runs in two phases: poll IsConnected every 2 seconds until the connection is up, then ask
	 * the server every iTimeOut ms whether the session still lives. sessalive yields -1 both for a
	 * live session and for any failure to reach or parse the page, so network errors keep the loop
	 * going and any other code ends it. An interrupt during either sleep ends the thread with a
	 * log entry and no message.
	 */
	public void run() {
		int iErr = 0;
        try {
            while(IsConnected() == false) {
                sleep(2000);		
            }
		    while (true) {
		        iErr = webLogin.sessalive(this.sURL);					
			    if (iErr == -1) {
				    sleep(this.iTimeOut);
			    } else {
				    break;
			    }
		    }

		    final String szMsg;
		    // Codes 2 and 3 are read as an expired session and every other code as an invalid one;
		    // e.g. REASON=2 shows err_session_expired and REASON=5 shows
		    // err_session_no_longer_valid.
		    if (iErr == 2 || iErr == 3) {
                szMsg = activityHolder.getResources().getString(R.string.err_session_expired);
		    } else {
                szMsg = activityHolder.getResources().getString(R.string.err_session_no_longer_valid);
		    }
			MessageBox.showMessageDialog(1, szMsg, activityHolder);
			activityHolder.finishApplication();
        }
        catch(InterruptedException e) {
            Log.w(Config.TAG, e);
        }
	}

	/**
	 * Asks the holder only until it first answers true; after that the cached flag is returned
	 * without asking again.
	 */
	boolean IsConnected() {
        if (this.bConnected == false) {
            this.bConnected = activityHolder.isConnected();
        }
        return this.bConnected;
	}

	public static String getHostFromUrl(String url) {
		if (url == null) {
			return null;
		}
		URI uri = URI.create(url);
		String host = uri.getHost();
		if (host == null) {
			try {
				host = uri.toURL().getHost();
			} catch (IllegalArgumentException | MalformedURLException e) {
			}
		}
		// a string without a scheme is taken as the host itself
		return host != null || url.indexOf("://") != -1 ? host : url;
	}

	
	/**
	 * Process-wide singleton that keeps client certificates with their private keys in an
	 * app-private keystore file. Reads and writes are locked on sync, and the file is reached
	 * through SessionManager.staticViewer, which must be set before any call that touches the
	 * file.
	 */
	public static class KeystoreManager {
	
        /**
         * Lock shared by the read, write and install paths, so two threads do not interleave
         * loading and storing the same file.
         */
        private Object sync = new Object();
        private static KeystoreManager instance = new KeystoreManager();
        private final static String FILE_NAME = "Keystore.bks";

	    /**
	     * Protects both the keystore file and each key entry stored in it.
	     */
	    private static final String PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

	    private KeystoreManager() {
	    }

	    public static KeystoreManager getInstance() {
            return instance;
        }

	    /**
	     * Stores the alias in the static SessionManager.csAlias, so every SSL context built
	     * afterwards in this process offers that certificate; ctx is not used.
	     */
	    public void setCertAlias(String csAlias, Context ctx)
		{
			SessionManager.csAlias = csAlias;
		}

	    public String getCertAlias() {
	        return SessionManager.csAlias;
	    }

	    /**
	     * In-memory keystore of the default type with no entries, or null when the platform cannot
	     * create one; used as a scratch store.
	     */
	    public KeyStore createEmptyKeystore() {
		    try {
				 final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		         ks.load(null);
		        return ks;
		    } catch (GeneralSecurityException e) {
		        Log.w(Config.TAG, e);
		    } catch (IOException e) {
		        Log.w(Config.TAG, e);
		    } 
		    return null;
	    }

	    /**
	     * Loads the keystore file with the fixed store password. When the file does not exist yet
	     * it starts an empty store and writes it out at once, so the first call creates the file.
	     * Any other load failure returns null, which callers treat as no keystore.
	     */
	    public KeyStore readKeystore() {
	        synchronized (sync) {

		        FileInputStream fis = null;

		        try {
		            final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

		            try {
		                fis = staticViewer.getApplicationContext().openFileInput(FILE_NAME);
		                ks.load(fis, PASSWORD.toCharArray());
		            } catch (FileNotFoundException e) {
		                ks.load(null);
		                writeKeystore_internal(ks);
		            } finally {
		                if (fis != null) {
		                    try {
		                        fis.close();
		                    } catch (IOException e1) {
		                    }
		                }
		            }

		            return ks;
		        } catch (KeyStoreException e) {
		            Log.w(Config.TAG, e);
		            return null;
		        } catch (IOException e) {
		            Log.w(Config.TAG, e);
		            return null;
		        } catch (NoSuchAlgorithmException e) {
		            Log.w(Config.TAG, e);
		            return null;
		        } catch (CertificateException e) {
		            Log.w(Config.TAG, e);
		            return null;
		        }
	        }
	    }

	    /**
	     * Overwrites the file with ks under the lock; true on success, false after logging any
	     * storage error.
	     */
	    public boolean writeKeystore(KeyStore ks) {
	        synchronized (sync) {
		        try {
		            writeKeystore_internal(ks);
		        } catch (KeyStoreException e) {
		            Log.w(Config.TAG, e);
		            return false;
		        } catch (IOException e) {
		            Log.w(Config.TAG, e);
		            return false;
		        } catch (NoSuchAlgorithmException e) {
		            Log.w(Config.TAG, e);
		            return false;
		        } catch (CertificateException e) {
		            Log.w(Config.TAG, e);
		            return false;
		        }
			
		        return true;
	        }
	    }



	    /**
	     * Removes alias from the stored keystore and rewrites the file; false when the store
	     * cannot be read or the write fails.
	     */
	    public boolean deleteCertificate(String alias)
		{
			KeyStore ks = readKeystore();

			if (ks != null) {
				try {
					ks.deleteEntry(alias);
					writeKeystore_internal(ks);
					return true;
				} catch (KeyStoreException e) {
					Log.w(Config.TAG, e);
					return false;
				} catch (IOException e) {
					Log.w(Config.TAG, e);
					return false;
				} catch (NoSuchAlgorithmException e) {
					Log.w(Config.TAG, e);
					return false;
				} catch (CertificateException e) {
					Log.w(Config.TAG, e);
					return false;
				}
			}
			return false;
	    }
		
		/**
		 * Reads a PKCS#12 bundle protected by password and copies every entry that has a private
		 * key into the app keystore under the alias "subject CN/issuer CN", e.g. "Dev/Test Root",
		 * then writes the file once. Entries without a key are skipped. Returns true only after
		 * the write succeeds; a wrong password or a bad bundle is logged and gives false. The
		 * stream is closed here in every case.
		 */
		private boolean installCertificate_internal(InputStream certIs, String password)
	    {
			boolean result = false;
	        try {
	            final KeyStore newKeyStore = KeyStore.getInstance("PKCS12");

	            newKeyStore.load(certIs, password.toCharArray());

	            final KeyStore ks = readKeystore();

	            if (ks == null) {
	                return false;
	            }

	            final Enumeration<String> aliases = newKeyStore.aliases();

	            while (aliases.hasMoreElements()) {
	                final String alias = aliases.nextElement();
	                final X509Certificate cert = (X509Certificate) newKeyStore.getCertificate(alias);
	                final Key key = newKeyStore.getKey(alias, password.toCharArray());

	                if (key == null) {
	                    continue;
	                }

	                // Both maps are seeded with the full DN under CN, so a certificate whose DN
	                // has no CN attribute still gets a distinct alias part.
	                final Map<String, String> subjectDN = parseSubjectDN(cert);
	                final Map<String, String> issuerDN = parseIssuerDN(cert);
	                final String certAlias = subjectDN.get("CN") + "/" + issuerDN.get("CN");

	                // An entry already under this alias is removed before the new key is stored,
	                // so the alias ends up holding only the new key and chain.
	                if (ks.containsAlias(certAlias)) {
	                    ks.deleteEntry(certAlias);
	                }

	                if (key != null) {
	                    // The key is re-protected with the app keystore password rather than the
	                    // bundle password, so later reads need only PASSWORD.
	                    ks.setKeyEntry(certAlias, key, PASSWORD.toCharArray(), new Certificate[] { cert });
	                } else {
	                    ks.setCertificateEntry(certAlias, cert);
	                }
	            }

	            writeKeystore_internal(ks);
				result = true;
	        } catch (IOException e) {
	            Log.w(Config.TAG, e);
	        } catch (GeneralSecurityException e) {
	            Log.w(Config.TAG, e);
	        } finally {
	            if (certIs != null) {
	                try {
	                    certIs.close();
	                } catch (IOException e1) {
	                }
	            }
	        }
			return result;
	    }

	    /**
	     * Installs from a file path, opening the stream itself under the lock; false when the file
	     * cannot be opened or the install fails.
	     */
	    private boolean installCertificate(String filename, String password)
		{
	        synchronized (sync) {
		        InputStream certis = null;

		        try {
		            certis = new FileInputStream(filename);
		            return installCertificate_internal(certis, password);
		        } catch (IOException e) {
		            Log.w(Config.TAG, e);
		        } finally {
		            if (certis != null) {
		                try {
							certis.close();
		                } catch (IOException e) {
		                }
		            }
		        }
	        }

		    return false;
	    }

	    /**
	     * Installs a bundle chosen through a content URI; false when the resolver yields no
	     * stream, the bundle fails to load or the write fails.
	     */
	    public boolean installCertificate(Context ctx, Uri uri, String password)
		{
			synchronized (sync) {
				boolean result = false;
	            InputStream certis = null;

	            try {
					certis = ctx.getContentResolver().openInputStream(uri);
	                if (certis != null) {
						result = installCertificate_internal(certis, password);
	                }
	            } catch (IOException e) {
					Log.w(Config.TAG, e);
	            } finally {
					if (certis != null) {
						try {
							certis.close();
						} catch (IOException e1) {
						}
	                }
	            }
			return result;
		}
		}

		/**
		 * Prepares kmf with a single key: the alias entry is copied from the app keystore into a
		 * fresh in-memory store, so the key manager cannot offer any other installed certificate
		 * during the handshake. False when either store is unavailable, the alias is absent or has
		 * no key, or init fails.
		 */
		public boolean initKeyManagerFactory(KeyManagerFactory kmf, String alias) {
	        KeyStore keyStore = readKeystore();
	        KeyStore certKeyStore_ = createEmptyKeystore();

	        if (keyStore == null || certKeyStore_ == null)
	            return false;

	        try {
	            if (!keyStore.containsAlias(alias)) {
	                return false;
	            }
	            X509Certificate newCert = (X509Certificate) keyStore.getCertificate(alias);
	            Key key = keyStore.getKey(alias, PASSWORD.toCharArray());
	            if (key == null) {
	                return false;
	            }
	            certKeyStore_.setKeyEntry(alias, key, PASSWORD.toCharArray(), new Certificate[]{newCert});
	            kmf.init(certKeyStore_, PASSWORD.toCharArray());
	            return true;
	        } catch (KeyStoreException e) {
	            Log.w(Config.TAG, e);
	        } catch (NoSuchAlgorithmException e) {
	            Log.w(Config.TAG, e);
	        } catch (UnrecoverableKeyException e) {
	            Log.w(Config.TAG, e);
	        }
	        return false;
	    }

	    /**
	     * Writes the whole store to the private file, replacing its content, and closes the stream
	     * even when store throws; errors go to the caller.
	     */
	    private void writeKeystore_internal(KeyStore ks) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
			FileOutputStream fos = null;
	        try {
		        fos = staticViewer.getApplicationContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		        ks.store(fos, PASSWORD.toCharArray());
	        } finally {
		        if (fos != null) {
		            try {
		                fos.close();
			        } catch (IOException e) {
			        }
	                }
	            }
	    }

		/**
		 * Returns the subject DN's attributes keyed by upper-case name. The full RFC 2253 string
		 * is stored under CN first, so it stays the CN value when the DN has no CN or parsing
		 * fails before reaching it; pairs parsed before a failure are kept because the map is
		 * filled in place.
		 */
		public static Map<String, String> parseSubjectDN(X509Certificate cert)
		{
	        Map<String, String> mapDN = new HashMap<String, String>();

	        final String strDN = cert.getSubjectX500Principal().getName("RFC2253");
	        mapDN.put("CN", strDN);
	        
	        try 
	        {
	        	mapDN = parseDN_internal(strDN, mapDN);
	        	
	        } catch(Exception e) { e.getStackTrace();}

	        return mapDN;
		}

		/**
		 * Same as parseSubjectDN, for the issuer DN.
		 */
		public static Map<String, String> parseIssuerDN(X509Certificate cert)
		{
	        Map<String, String> mapDN = new HashMap<String, String>();

	        final String strDN = cert.getIssuerX500Principal().getName("RFC2253");
	        mapDN.put("CN", strDN);
	        
	        try 
	        {
	            mapDN = parseDN_internal(strDN, mapDN);
	        	
	        } catch(Exception e) { e.getStackTrace();}
	        
	        return mapDN;
	    }
		
	    
		/**
		 * Splits an RFC 2253 string into attribute pairs, with the delimiters returned as tokens.
		 * For "CN=Dev,O=Lab" it reads CN, '=', Dev, stops at ',' and stores CN=Dev, then stores
		 * O=Lab and ends when the value runs out of tokens. A backslash escape keeps the escaped
		 * character and drops the backslash: "CN=a\,b" stores CN=a,b. Keys are trimmed and
		 * upper-cased, values trimmed, and a later duplicate key overwrites the earlier one.
		 */
		private static Map<String, String> parseDN_internal(String strDN, Map<String, String> mapDN) throws Exception
		{
			StringTokenizer st = new StringTokenizer(strDN, "=\\,", true);

			while (st.hasMoreTokens())
			{
				String key = st.nextToken();
				
				// Each attribute must be a key followed directly by '='; otherwise the whole DN is
				// rejected with an exception.
				if (!(st.hasMoreTokens() && st.nextToken().equals("=")))
                {
					throw new Exception("Incorrect dn (1): '" + strDN + "'");
                }

				StringBuilder value = new StringBuilder();
				String token = st.nextToken();
				value.append(token);
				
				while (st.hasMoreTokens())
				{
					token = st.nextToken();

					if (",".equals(token))
					{
						break;
					}

					// After an escaped ',', '=' or backslash the next token is appended as well,
					// because the tokenizer splits the text following such a character into a
					// token of its own.
					if ("\\".equals(token))
                    {
						if (!st.hasMoreTokens())
                        {
							throw new Exception("Incorrect dn (2): '" + strDN + "'");
                        }

						token = st.nextToken();
						value.append(token);

						if (",".equals(token) || "=".equals(token) || "\\".equals(token))
						{
							if (!st.hasMoreTokens())
                            {
								throw new Exception("Incorrect dn (3): '" + strDN + "'");
                            }

							token = st.nextToken();
							value.append(token);
						}

					}
					else if ("=".equals(token))
					{
						// An '=' inside a value is kept together with the token after it, so
						// "CN=a=b" stores a=b.
						if (!st.hasMoreTokens())
                        {
							throw new Exception("Incorrect dn (4): '" + strDN + "'");
                        }
						value.append(token);
						token = st.nextToken();
						value.append(token);
					}
				}
				
				final String strResult = value.toString(); 
				mapDN.put(key.trim().toUpperCase(), strResult.trim());
				
				// The inner loop ends either at an unescaped ',' or when tokens run out; only the
				// comma case means another attribute follows.
				if (!",".equals(token))
				{
					break;
				}
			}
			
			return mapDN;
		}
	}

	/**
	 * Application captured by the SessionManager and WebLogin constructors; KeystoreManager opens
	 * its keystore file through it.
	 */
	static Application staticViewer;
	public static Object sync = new Object();
		
	/**
	 * Socket factory that remembers the plain and SSL sockets of the connection in progress so its
	 * cancel hook can close them from another thread; its SSL context offers the csAlias client
	 * certificate the same way getHttpsClient does.
	 */
	private static class SimpleSSLSocketFactory
	    implements SocketFactory, SchemeLayeredSocketFactory
	{
	    SSLSocketFactory sslSocketFactory;
	    PlainSocketFactory plainSocketFactory;
	    /**
	     * Read timeout in ms put on both the plain socket and the SSL socket layered on it.
	     */
	    private int 		timeout;
        private SSLSocket  	savedSocket = null;
        private Socket		plainSocket = null;
        /**
         * Set once by the cancel hook and never cleared, so after a cancel the later connect and
         * layering calls on this factory fail with IOException("cancelled").
         */
        private boolean 	cancelled = false;

        private Cancellable doCancel;

        public SimpleSSLSocketFactory(int timeout, CancelCmd  cmd)
	    {	    
	          this.timeout = timeout;      

	        SSLContext sslContext;

	        try {
		            // "SSL" is requested first and "TLS" only when that provider is missing; with
		            // neither the factory cannot be built and a RuntimeException is thrown.
		            sslContext = SSLContext.getInstance("SSL");
	        } catch (NoSuchAlgorithmException e) {
	            try {
		                sslContext = SSLContext.getInstance("TLS");
	            } catch (NoSuchAlgorithmException e1) {
	                Log.w(Config.TAG, e1);
	                throw new RuntimeException("SSL is not supported");
	            }
	        }

	        // null selects the platform's default trust managers
	        TrustManager[] trustManagers = null;
			
		        KeyManager[] keyManagers = null;

				 try {
				        // With no alias set, or when the alias cannot prepare a key manager,
				        // keyManagers stays null and the handshake offers no client certificate.
				        if (csAlias != null) {
					        KeyManagerFactory kmf0 = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		                    if (KeystoreManager.getInstance().initKeyManagerFactory(kmf0, csAlias))
		                    {
			                    keyManagers = kmf0.getKeyManagers();
		                    }
				        }
				    } catch (GeneralSecurityException e) {
				        Log.w(Config.TAG, e);
				    }
					
				try {
				        // If the SHA1PRNG source is unavailable the context is initialized again
				        // without key managers and with the default random source, so the client
				        // certificate is dropped in that case.
				        sslContext.init(keyManagers, trustManagers, SecureRandom.getInstance("SHA1PRNG"));
	        } catch (KeyManagementException e) {
	            Log.w(Config.TAG, e);
	            throw new RuntimeException(e.toString());
	        } catch (NoSuchAlgorithmException e) {
	            Log.w(Config.TAG, e);

	            try {
		                sslContext.init(null, trustManagers, null);
	            } catch (KeyManagementException e1) {
	                Log.w(Config.TAG, e1);
	                throw new RuntimeException(e.toString());
	            }
	        }
			
	        sslSocketFactory = sslContext.getSocketFactory();
	        plainSocketFactory = PlainSocketFactory.getSocketFactory();

		    // Cancel works in two stages: the flag is set at once so new connects fail, and 1000
		    // ms later the saved sockets are closed, which makes a connect or read blocked in
		    // another thread throw. A second cancel returns early because the flag is already set.
		    doCancel = new Cancellable() {

                final int  TIMEOUT = 1000;
				Timer timer = null;

				public void cancel() {
					if(SimpleSSLSocketFactory.this.cancelled) return;
                    SimpleSSLSocketFactory.this.cancelled = true;
				
                    // The first cancel starts its own timer thread, which the task stops after
                    // running once.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
						public void run() {
							interrupt();
							timer.cancel();
						}
                        }, TIMEOUT);
				}

               // Closes the SSL socket first, then the plain one under it; either may already be
               // null or closed, and close errors are ignored.
               private void interrupt() {

				   if (savedSocket != null && !savedSocket.isClosed()) {
				       try {
					     savedSocket.close();
                       }
                       catch (IOException e) {
					   }
                        savedSocket = null;
				    }
                  
				   if (plainSocket != null && !plainSocket.isClosed()) { 
					    try {
					      plainSocket.close();
                        }
                        catch(IOException e) {
					   }
					   plainSocket = null;
				    }


               }

               public boolean isCancelled() {
				   return SimpleSSLSocketFactory.this.cancelled;
			   }
               };

			// With a null cmd the hook cannot be reached from outside; only doConnect's
			// connect-timeout timer can trigger it then.
			if (cmd != null) {
                cmd.setCancellable(doCancel);
			}

	    }

	    /**
	     * Layers TLS over an already connected socket for host:port, recording both sockets for
	     * the cancel hook before returning the SSL socket with the read timeout set; with
	     * autoClose, closing the SSL socket also closes the plain one.
	     */
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
	            UnknownHostException
		{			
			if (cancelled) {
				throw new IOException("cancelled");
			}            
            this.plainSocket = socket;
            SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose);
            sslSocket.setSoTimeout(this.timeout);
            this.savedSocket = sslSocket;
	        return sslSocket;
	    }

	    /**
	     * Connects a plain socket, optionally bound locally, then layers TLS on it; the plain
	     * socket is recorded before and after doConnect because doConnect may create a new one.
	     */
	    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
	            HttpParams httpParams) throws IOException,
	            UnknownHostException, ConnectTimeoutException 
		{
            this.plainSocket = socket;
	        socket = doConnect(socket, host, port, localAddress, localPort, httpParams);
            this.plainSocket = socket;
            socket.setSoTimeout(this.timeout);
	        SSLSocket sslSocket = (SSLSocket) createSocket(socket, host, port, true);
            sslSocket.setSoTimeout(this.timeout);
	        return sslSocket;
	    }

	    /**
	     * Connects with a watchdog instead of a connect timeout: socket.connect(address) has no
	     * limit of its own, and after connTimeout ms from the params the timer fires the cancel
	     * hook, which closes the socket another 1000 ms later and fails the connect. A connect
	     * that finishes in time cancels the timer. For a 60000 ms timeout a connect that never
	     * completes is abandoned after about 61 s.
	     */
	    private Socket doConnect(Socket socket, String host, int port, InetAddress localAddress, int localPort, 
			HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException 
		{
			if (cancelled) {
				throw new IOException("cancelled");
			}            
			
			if (socket == null) 
			{
				socket = createSocket();
			}
			
			// A local bind happens when either a local address or a positive port is given; a
			// negative port becomes 0, meaning any free port.
			if (localAddress != null || localPort > 0) 
			{
				if (localPort < 0) 
				{
					localPort = 0;
				}
				
                socket.bind(new InetSocketAddress(localAddress, localPort));
			}
			
            final int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
            final int soTimeout = HttpConnectionParams.getSoTimeout(params);
			InetSocketAddress address = new InetSocketAddress(host, port);

			Timer timer = null;
			
			try {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
                        if (cancelled == false) {
                        doCancel.cancel();
                    }
					}
                }, connTimeout);
				
				socket.connect(address);
			} finally {
				if (timer != null) {
					timer.cancel();
				}
			}

            // The read timeout from the params is put on the plain socket here; connectSocket then
            // replaces it with the factory's own timeout.
            socket.setSoTimeout(soTimeout);

			return socket;
		}
		
	    @Override
		public Socket createSocket() throws IOException {
            // Also records the new unconnected socket so a cancel during connect can close it.
            return this.plainSocket = plainSocketFactory.createSocket();
		}
		
	    @Override
		public int hashCode() {
	        // Two factories are equal only when they share the same underlying SSLSocketFactory
	        // instance, so hashCode uses that instance's hash to stay consistent with equals.
	        return sslSocketFactory.hashCode();
	    }

	    @Override
		public boolean equals(Object o) {
	        if ((o == null) || !(o instanceof SimpleSSLSocketFactory)) {
	            return false;
	        }

	        SimpleSSLSocketFactory rhs = (SimpleSSLSocketFactory) o;
	        return (sslSocketFactory == rhs.sslSocketFactory);
	    }


		@Override
		public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpParams params)
				throws IOException, UnknownHostException, ConnectTimeoutException
		{
			return null;
		}

	    @Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
				throws IOException, UnknownHostException
		{
			return null;
		}

	    @Override
		public Socket createSocket(HttpParams params) throws IOException
		{
			return null;
		}

		@Override
		public boolean isSecure(Socket sock) throws IllegalArgumentException
		{
			return false;
		}
	}
	    

	/**
	 * Something that can be told to stop and asked whether it was; CancelCmd forwards its cancel
	 * to one of these.
	 */
	public static interface Cancellable {
			
		 void cancel();
		 boolean isCancelled();
	}
	 

	/**
	 * Caller-side cancel token. It can be cancelled before any connection exists: the flag is kept
	 * and applied to the next hook handed to setCancellable. Once closed it ignores cancel and
	 * setCancellable for good, since nothing resets closed.
	 */
	public static class CancelCmd implements Cancellable {

       private Cancellable cancellable = null;
	   private boolean cancelled = false;
       private boolean closed = false;

       public CancelCmd() 
       {
    	   
       }
			 

	  
	   public void cancel() 
	   { 
			if(closed) return; 
			cancelled = true;
		
			if (cancellable != null) {
                cancellable.cancel();
			}
		}


	   public boolean isCancelled() {
			return cancelled;
		}
		

	   /**
	    * Attaches the current hook and reconciles the two flags: if this token was cancelled
	    * earlier the new hook is cancelled at once, and if the hook was already cancelled this
	    * token becomes cancelled too. Passing null only detaches.
	    */
	   public void setCancellable(Cancellable cmd) 
	   {
          if (closed) return;
          cancellable = cmd;

          if (cancellable == null)
          {
        	  return;
          }
          
          if (cancelled && (cancellable.isCancelled() == false))
          {
              cancellable.cancel();                 
          } else if (cancellable.isCancelled())
          {
              cancelled = true; 		              
          }
       }
			  

      /**
       * Detaches the hook and clears cancelled, so isCancelled reads false from here on even if
       * cancel was called before.
       */
      public void close() {
    	    
		   cancellable = null;
           closed = true; 	
           cancelled = false;
       }
    }
    

	/**
	 * One HTTP request per instance, sent from the constructor. Every instance builds a new client
	 * of its own into httpClient, which its close shuts down. The session cookie and the proxy
	 * auth context are static, so overlapping instances share them.
	 */
	public static class HttpReq {
		/**
		 * Values of httpError and of HttpReqException codes; WebLogin copies them into its own
		 * retCode.
		 */
		public static final int ERR_OK = 0;
		public static final int ERR_UNKNOWN_ERROR = -1;
		public static final int ERR_BAD_CERTIFICATE = 1;
		public static final int ERR_NO_CONNECTION = 2;
		public static final int ERR_BAD_SERVER_OR_SERVER_ERROR = 3;
		public static final int ERR_BAD_LOCATOR = 4;
		public static final int ERR_INVALID_SOFTWARE_VERSION = 5;
		public static final int ERR_NO_DATA = 6;
		public static final int ERR_PROXY_SETTINGS_INVALID = 7;
		
		public DefaultHttpClient httpClient;
		/**
		 * Shut down and cleared by WebLogin.init when a proxy is configured.
		 */
		public static DefaultHttpClient httpNonRedirectClient;
		public static DefaultHttpClient httpRedirectClient;
		/**
		 * Shared by all instances: built on the first proxied request with the stored proxy
		 * credentials and a primed Basic scheme, and dropped by WebLogin.init so the next request
		 * rebuilds it from the current settings. doHttpRequest passes it only when proxy_status is
		 * 1.
		 */
		public static HttpClientContext localContext;
		public static final int defaultTimeout = 60000;
		public HttpURLConnection urlConnection;
		HttpEntity entity;
		/**
		 * URI of the last response seen: the request URI at the start, then each redirect target,
		 * or under noRedirect the resolved Location header; getLocation returns it.
		 */
		URI redirectLocation = null;
		Header[] responseHeaders = null;
		/**
		 * Session cookie shared by all instances: saveSessionId sets it, constructors that take no
		 * cookie argument send it, and a request made with a null cookie clears it first.
		 */
		static Cookie sessionCookie;
		/**
		 * Set by doHttpRequest to the outcome of the last request, ERR_OK only on success.
		 */
		private int httpError = 0;
		/**
		 * Set only when the request was made with a null cookie; checkSmartAppSupport tests the
		 * response from exactly this URL for the locator header.
		 */
		private String locatorUrl = null;
		/**
		 * PHPSESSID cookie captured when the request succeeds; saveSessionId publishes it, and it
		 * stays null after a failed request.
		 */
		private Cookie receivedCookie = null;
		private CancelCmd cancelCmd;
		/**
		 * X-IIT-Return value seen on a followed redirect, -1 when none was parsed.
		 */
		private int returnCode = -1;
		
		/**
		 * GET request. A null cookie starts a new session: the shared sessionCookie is cleared and
		 * the URL is recorded for the locator check. When proxy_status is 1 or 2 the shared proxy
		 * context is built once from the stored host, port and credentials, and the BasicScheme is
		 * primed with a synthetic challenge so requests to the proxy carry credentials without
		 * waiting for a 407. The request is sent before the constructor returns, so a failure
		 * surfaces as the constructor's IOException.
		 */
		public HttpReq(String locatorUrl, Cookie cookie, int timeout , boolean noRedirect , boolean noSmartAppCheck , CancelCmd cancelCmd) throws IOException {
			if (cookie == null) {
				sessionCookie = null;								
				this.locatorUrl = locatorUrl;
			}
			 // Preferences come from WebLogin.ctx, so it must be set before any request; without
			 // it no client is built.
			 if( WebLogin.ctx == null)
		 	{
		 		 throw new IOException("Context doesn't exist");
		 	}
			 
			SharedPreferences settings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file",  Context.MODE_PRIVATE);
			// 0 means no proxy; 1 and 2 both route through the stored proxy, but only 1 also sends
			// the shared auth context.
			int proxybit = settings.getInt("proxy_status", 0);
			
			 if(proxybit == 1 || proxybit == 2) 
			 {	
				 if(noRedirect)
				 { 
					httpClient = getHttpsClient(timeout, noRedirect, noSmartAppCheck, cancelCmd);
				 } 
				else 
				{
					httpClient = getHttpsClient(timeout, noRedirect, noSmartAppCheck, cancelCmd);

				}
					
			   	if (localContext == null)
				{
		                  localContext = HttpClientContext.create();
						
						// Missing settings fall back to the string "default" and port 0.
						String ps = settings.getString("pusername", "default");
						String pp = settings.getString("ppassword", "default");
						String h  = settings.getString("phost", "default");
						int    po = settings.getInt("pport", 0); 
						
						UsernamePasswordCredentials creds = new  UsernamePasswordCredentials(ps, pp);
						CredentialsProvider credsProvider = new BasicCredentialsProvider();
						credsProvider.setCredentials(new AuthScope(new HttpHost(h,po)), creds);
				
							BasicScheme basicAuth = new BasicScheme();
							try {
								basicAuth.processChallenge(new BasicHeader("Proxy-Authenticate","BASIC realm=default"));
							} catch(MalformedChallengeException e) {
								e.printStackTrace();
							}
				
	                      BasicAuthCache authCache = new BasicAuthCache();
		                  authCache.put(new HttpHost(h,po), basicAuth);
							localContext.setAuthCache(authCache);
							localContext.setCredentialsProvider(credsProvider);
		                  }
			} 
			else
			{	
				 if(noRedirect)
				 { 
					 httpClient = getHttpsClient(timeout, noRedirect, noSmartAppCheck, cancelCmd);
				 } else 
				{  
					httpClient = getHttpsClient(timeout, noRedirect, noSmartAppCheck, cancelCmd);
		    	}
			}
				
				entity = this.httpGet(locatorUrl, cookie);
		}
		
		/**
		 * POST counterpart of the GET constructor with the same cookie and proxy handling; here
		 * the proxy credentials go into the client's own credentials provider, which the shared
		 * context then also holds.
		 */
		public HttpReq(String locatorUrl, List<? extends NameValuePair> nameValuePairs, Cookie cookie , int timeout , boolean noRedirect , CancelCmd cancelCmd) throws IOException {
			if (cookie == null) {
				sessionCookie = null;	
				this.locatorUrl = locatorUrl;
			}
			
			SharedPreferences settings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file",  Context.MODE_PRIVATE);
			int proxybit = settings.getInt("proxy_status", 0);
			
			 if(proxybit == 1 || proxybit == 2) 
			 {	
				 if(noRedirect)
				 { 
					 httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
				 } else 
				 {  httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
				 }
					
			   	if (localContext == null)
					 {
				           localContext = HttpClientContext.create();
						
						String ps = settings.getString("pusername", "default");
						String pp = settings.getString("ppassword", "default");
						String h  = settings.getString("phost", "default");
						int    po = settings.getInt("pport", 0); 
						
						UsernamePasswordCredentials creds = new  UsernamePasswordCredentials(ps, pp);
						CredentialsProvider credsProvider = httpClient.getCredentialsProvider();
						credsProvider.setCredentials(new AuthScope(new HttpHost(h,po)), creds);
				
							BasicScheme basicAuth = new BasicScheme();
							try {
								basicAuth.processChallenge(new BasicHeader("Proxy-Authenticate","BASIC realm=default"));
							} catch(MalformedChallengeException e) {
								e.printStackTrace();
							}
				
	                      BasicAuthCache authCache = new BasicAuthCache();
		                  authCache.put(new HttpHost(h,po), basicAuth);
                     
				           localContext.setAuthCache(authCache);
						   localContext.setCredentialsProvider(credsProvider);
					     }
			 } 
			else
			{	
				 if(noRedirect)
				 { 
				    httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
				 } else 
				{  
					 httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
		    		}
			}

			entity = this.httpPost(locatorUrl, nameValuePairs, cookie);			
		}

		/**
		 * The POST overloads without a cookie argument pass the shared sessionCookie, so they
		 * continue whatever session saveSessionId stored last; when that is null they start a
		 * fresh session like a null cookie does.
		 */
		public HttpReq(String locatorUrl, List<? extends NameValuePair> nameValuePairs) throws IOException {
			this(locatorUrl, nameValuePairs, defaultTimeout);
		}

		public HttpReq(String locatorUrl, List<? extends NameValuePair> nameValuePairs, int timeout) throws IOException {
			this(locatorUrl, nameValuePairs, timeout, null);
		}

		public HttpReq(String locatorUrl, List<? extends NameValuePair> nameValuePairs, int timeout, CancelCmd cancelCmd) throws IOException {
			this(locatorUrl, nameValuePairs, sessionCookie, timeout, false, cancelCmd);
		}

		public HttpReq(String locatorUrl, List<? extends NameValuePair> nameValuePairs, CancelCmd cancelCmd) throws IOException {
			this(locatorUrl, nameValuePairs, sessionCookie, defaultTimeout, false, cancelCmd);
		}

		public HttpReq(String locatorUrl, List<? extends NameValuePair> nameValuePairs, Cookie cookie, CancelCmd cancelCmd) throws IOException {
			this(locatorUrl, nameValuePairs, cookie, defaultTimeout, false, cancelCmd);
		}

		public HttpReq(String locatorUrl, List<? extends NameValuePair> nameValuePairs, Cookie cookie, int timeout, boolean noRedirect) throws IOException {
			this(locatorUrl, nameValuePairs, cookie, timeout, noRedirect, null);
		}

		public HttpReq(String locatorUrl, List<? extends NameValuePair> nameValuePairs, Cookie cookie) throws IOException {
			this(locatorUrl, nameValuePairs, cookie, defaultTimeout, false, null);
		}

		/**
		 * GET overloads that take a cookie; a null cookie here starts a new session instead of
		 * reusing the saved one.
		 */
		public HttpReq(String locatorUrl, Cookie cookie) throws IOException {
			this(locatorUrl, cookie, defaultTimeout);
		}

		public HttpReq(String locatorUrl, Cookie cookie, int timeout) throws IOException {
			this(locatorUrl, cookie, timeout, null);
		}

		public HttpReq(String locatorUrl, Cookie cookie, int timeout, CancelCmd cancelCmd) throws IOException {
			this(locatorUrl, cookie, timeout, false, false, cancelCmd);
		}

		public HttpReq(String locatorUrl, Cookie cookie, CancelCmd cancelCmd) throws IOException {
			this(locatorUrl, cookie, defaultTimeout, cancelCmd);
		}

		public HttpReq(String locatorUrl, Cookie cookie, CancelCmd cancelCmd, boolean noSmartAppCheck) throws IOException {
			this(locatorUrl, cookie, defaultTimeout, false, noSmartAppCheck, cancelCmd);
		}
		
		public HttpReq(String locatorUrl, Cookie cookie, CancelCmd cancelCmd, boolean noRedirect, boolean noSmartAppCheck) throws IOException {
			this(locatorUrl, cookie, defaultTimeout, noRedirect, noSmartAppCheck, cancelCmd);
		}

		public HttpReq(String locatorUrl, Cookie cookie, int timeout, boolean noRedirect) throws IOException {
			this(locatorUrl, cookie, timeout, noRedirect, false, null);
		}

		public HttpReq(String locatorUrl, Cookie cookie, boolean noRedirect, CancelCmd cancelCmd) throws IOException {
			this(locatorUrl, cookie, defaultTimeout, noRedirect, false, cancelCmd);
		}

		/**
		 * Logout variant: sends secure verbatim as the Cookie header, e.g. the "PHPSESSID=value"
		 * text accountLogin stores in preferences, instead of a Cookie object. It neither clears
		 * sessionCookie nor records a locator URL.
		 */
		public HttpReq(String locatorUrl, String secure, int timeout, boolean noRedirect, CancelCmd cancelCmd) throws IOException
		{
			SharedPreferences settings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file",  Context.MODE_PRIVATE);
			int proxybit = settings.getInt("proxy_status", 0);

			if(proxybit == 1 || proxybit == 2)
			{
				if(noRedirect)
				{
					httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
				} else
				{  httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
				}

				if (localContext == null)
				{
					localContext = HttpClientContext.create();

					String ps = settings.getString("pusername", "default");
					String pp = settings.getString("ppassword", "default");
					String h  = settings.getString("phost", "default");
					int    po = settings.getInt("pport", 0);

					UsernamePasswordCredentials creds = new  UsernamePasswordCredentials(ps, pp);
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(new HttpHost(h, po)), creds);

					BasicScheme basicAuth = new BasicScheme();
					try {
						basicAuth.processChallenge(new BasicHeader("Proxy-Authenticate","BASIC realm=default"));
					} catch(MalformedChallengeException e) {
						e.printStackTrace();
					}

					BasicAuthCache authCache = new BasicAuthCache();
					authCache.put(new HttpHost(h,po), basicAuth);
					localContext.setAuthCache(authCache);
					localContext.setCredentialsProvider(credsProvider);
				}
			}
			else 
			{
				if (noRedirect)
				{
					httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
				} else
				{
					httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
				}
			}

			entity = this.httpCallLogoutSession(locatorUrl, secure);
		}

		/**
		 * GET overloads without a cookie argument end in the constructor below, which sends the
		 * shared sessionCookie.
		 */
		public HttpReq(String locatorUrl, boolean noRedirect, CancelCmd cancelCmd) throws IOException {
			this(locatorUrl, defaultTimeout, noRedirect, cancelCmd);
		}

		/**
		 * GET on the shared sessionCookie; no locator URL is recorded, so only the path list in
		 * checkSmartAppSupport can flag a missing locator header.
		 */
		public HttpReq(String locatorUrl, int timeout, boolean noRedirect, CancelCmd cancelCmd) throws IOException {
		    SharedPreferences settings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file",  Context.MODE_PRIVATE);
			int proxybit = settings.getInt("proxy_status", 0);
			
			 if(proxybit == 1 || proxybit == 2) 
			 {			   				 			  
				 if(noRedirect)
				 { 			        
					 httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
					 } else 
				 {  	                 
					 httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
                }
					
				   if (localContext == null)
					{
	                   localContext = HttpClientContext.create();
						
						String ps = settings.getString("pusername", "default");
						String pp = settings.getString("ppassword", "default");
						String h  = settings.getString("phost", "default");
						int    po = settings.getInt("pport", 0); 
						
						UsernamePasswordCredentials creds = new  UsernamePasswordCredentials(ps, pp);
						CredentialsProvider credsProvider = httpClient.getCredentialsProvider();
						credsProvider.setCredentials(new AuthScope(new HttpHost(h,po)), creds);
				
							BasicScheme basicAuth = new BasicScheme();
							try {
								basicAuth.processChallenge(new BasicHeader("Proxy-Authenticate","BASIC realm=default"));
							} catch(MalformedChallengeException e) {
								e.printStackTrace();
							}
				
	                      BasicAuthCache authCache = new BasicAuthCache();
		                  authCache.put(new HttpHost(h,po), basicAuth);
	
	
						    localContext.setAuthCache(authCache);
							localContext.setCredentialsProvider(credsProvider);
					  }
			 } 
			 else
			 {	
				 if(noRedirect)
				 { 
					 httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
				 } else 
				 {  httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
				 }
			 }
		
			entity = this.httpGet(locatorUrl, sessionCookie);
		}

		public HttpReq(String locatorUrl, int timeout, CancelCmd cancelCmd) throws IOException {
			this(locatorUrl, timeout, false, cancelCmd);
		}

		public HttpReq(String locatorUrl, int timeout) throws IOException {
			this(locatorUrl, timeout, (CancelCmd)null);
		}

		public HttpReq(String locatorUrl) throws IOException {
			this(locatorUrl, defaultTimeout);
		}

		public HttpReq(String locatorUrl, CancelCmd cancelCmd) throws IOException {
			this(locatorUrl, defaultTimeout, cancelCmd);
		}

		/**
		 * Releases the response body, then shuts down this request's connection manager when no
		 * proxy is configured; with a proxy the manager is left open.
		 */
		public void close() {
			try {
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
			} 
			SharedPreferences settings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file",  Context.MODE_PRIVATE);
			int proxybit = settings.getInt("proxy_status", 0);
			
			if(proxybit != 1 && proxybit != 2)
			{
			    httpClient.getConnectionManager().shutdown();
			}
		}

		private HttpClient getHttpsClient(int timeout, boolean noRedirect) {
			return getHttpsClient(timeout, noRedirect, false, null);
		}
		
		private DefaultHttpClient getHttpsClient(int timeout, boolean noRedirect, CancelCmd cancelCmd) {
			return this.getHttpsClient(timeout, noRedirect, false, cancelCmd);
		}
		/**
		 * Builds a new client for one request. Connect and read timeouts both equal timeout, and
		 * Expect-continue and stale-connection checks are off. https uses an SSL context offering
		 * the csAlias client certificate with the platform's trust and browser-compatible hostname
		 * checking, and http is plain on port 80. The redirect handler attached below applies
		 * cancellation, the locator checks, the session-cookie carrying and noRedirect.
		 */
		private DefaultHttpClient getHttpsClient(int timeout, boolean noRedirect, boolean noSmartAppCheck, CancelCmd cancelCmd) {
			this.cancelCmd = cancelCmd;
			HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "utf-8");
	        HttpProtocolParams.setUseExpectContinue(params, false);

            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
            HttpConnectionParams.setSoReuseaddr(params, true);
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
			

	        SchemeRegistry registry = new SchemeRegistry();

	        // only registers its cancel hook with cancelCmd
	        new SimpleSSLSocketFactory(timeout, cancelCmd);

			    SSLContext sslContext;

			        try {
				            sslContext = SSLContext.getInstance("SSL");
			        } catch (NoSuchAlgorithmException e) {
			            try {
				                sslContext = SSLContext.getInstance("TLS");
			            } catch (NoSuchAlgorithmException e1) {
			                throw new RuntimeException("SSL is not supported");
			            }
			        }

			        // null selects the platform's default trust managers
			        TrustManager[] trustManagers = null;
						
			        KeyManager[] keyManagers = null;

					 try {
					        if (SessionManager.csAlias != null) {
						        KeyManagerFactory kmf0 = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			                    if (KeystoreManager.getInstance().initKeyManagerFactory(kmf0, SessionManager.csAlias))
			                    {
				                    keyManagers = kmf0.getKeyManagers();
			                    }
					        }
					    } catch (GeneralSecurityException e) {
					        Log.w(Config.TAG, e);
					    }

					try {
					        // As in SimpleSSLSocketFactory, a missing SHA1PRNG source falls back
					        // to a context without the client certificate.
					        sslContext.init(keyManagers, trustManagers, SecureRandom.getInstance("SHA1PRNG"));
			        } catch (KeyManagementException e) {
			            Log.w(Config.TAG, e);
			            throw new RuntimeException(e.toString());
			        } catch (NoSuchAlgorithmException e) {
			            Log.w(Config.TAG, e);

			            try {
				                sslContext.init(null, trustManagers, null);
			            } catch (KeyManagementException e1) {
			                Log.w(Config.TAG, e1);
			                throw new RuntimeException(e.toString());
			            }
			        }


			ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory sslSocketFactory = new ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory(sslContext, 
        		ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

	        registry.register(new Scheme("https", sslSocketFactory, 443));

	        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
	        
	        DefaultHttpClient client = new DefaultHttpClient(manager, params);
			
			// Falls back to SessionManager.ctx when WebLogin.ctx is unset.
			Context context = WebLogin.ctx != null ? WebLogin.ctx : SessionManager.ctx;
			SharedPreferences settings = context.getSharedPreferences("proxy_credentials_file",  Context.MODE_PRIVATE);
			final int proxyStatus = settings.getInt("proxy_status", 0);
			if(proxyStatus == 1 || proxyStatus == 2) 
			{
				String h  = settings.getString("phost", "default");
				int    po = settings.getInt("pport", 0); 
				
				HttpParams prmtrs = client.getParams();
					
				HttpHost hosts = new HttpHost(h,po, "http");
				prmtrs.setParameter("http.route.default-proxy", hosts);
				
			}

			client.setRedirectHandler(new DefaultRedirectHandler()
			{
				
				@Override
				public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
					if (cancelCmd != null && cancelCmd.isCancelled()) {
						throw new ProtocolException("cancelled");
					}
					URI uri = super.getLocationURI(response, context);					

					if (!noSmartAppCheck) {
						checkSmartAppSupport(response, false, proxyStatus);
					}

					Header headerX_IIT_Return = response.getFirstHeader("X-IIT-Return");
					if (headerX_IIT_Return != null) {
						try {
							returnCode = Integer.parseInt(headerX_IIT_Return.getValue());
						}
						catch(NumberFormatException e) {
						}
					}
					
					redirectLocation = uri;

				    // The cookie store is cut down to the PHPSESSID cookie alone, rebuilt as a
				    // SavedCookie with its secure flag cleared, so the session follows the
				    // redirect even from https to http and every other cookie is dropped.
				    Cookie cookie = getSessionCookie(client);

                    CookieStore cookieStore = client.getCookieStore();
				    cookieStore.clear();

				    if (cookie != null) {
                        cookieStore.addCookie(cookie);
				    }	    

				    return uri;
				}

				@Override
				public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
					if ((cancelCmd != null && cancelCmd.isCancelled()))  {
						return false;						
					}
					if (noRedirect) {
						Header header = response.getFirstHeader("Location");
						if (header != null) {
							String value = header.getValue();
							if (value != null) {
								try {
									redirectLocation = new URL(redirectLocation.toURL(), value).toURI();
								} catch (MalformedURLException e) {
								} catch (URISyntaxException e) {
								}
							}
						}
						return false;
					}
					return super.isRedirectRequested(response, context);
				}
			});
			
	        return client;

		}
		
		/**
		 * Sets httpError and throws ProtocolException when a response comes from the wrong kind of
		 * server. ERR_BAD_LOCATOR, or ERR_PROXY_SETTINGS_INVALID when proxy_status is 1, is set
		 * when the recorded locator URL (unless it is a host login URL) or one of the listed
		 * locator paths answers without a SMART_APP_SUPPORT value of Locator or IIT-Locator.
		 * ERR_INVALID_SOFTWARE_VERSION is set when a host's .../iserver/html/login.php page
		 * returns 200 without the value Yes.
		 */
		private void checkSmartAppSupport(HttpResponse response, boolean checkStatusCodes, int proxyStatus) throws ProtocolException {
			if (redirectLocation != null) {
				String uriString = redirectLocation.toASCIIString();
				String domain = redirectLocation.getPath();
				
				int status = response.getStatusLine().getStatusCode();
				
				Header smartAppSupport = response.getFirstHeader("SMART_APP_SUPPORT");				
				// && binds tighter than ||, so this reads ((URL equals locatorUrl and is not a
				// login id URL) or the path is listed) and the header is missing or not a locator
				// value; the URL comparison ignores case but covers the whole string, query
				// included.
				if( (locatorUrl != null && locatorUrl.equalsIgnoreCase(uriString)
					&& !(locatorUrl.indexOf("/html/login.php?id=") != -1) 
					|| ("/".equals(domain)
					|| "/mains.php".equals(domain)
					|| "connect.php".equals(domain)
					|| "connect3.php".equals(domain)
					|| "/premium/connects2.php3".equals(domain)
					|| "/premium/comps_xml.php3".equals(domain))) && (smartAppSupport == null 
					|| (!"Locator".equals(smartAppSupport.getValue())
					&& !"IIT-Locator".equals(smartAppSupport.getValue())))) {
				
					httpError = HttpReq.ERR_BAD_LOCATOR;
					
					if (proxyStatus == 1 ) 
					{ 
						httpError = ERR_PROXY_SETTINGS_INVALID; 
					} 
					throw new ProtocolException("SMART_APP_SUPPORT:Locator");
				}
				
				if (status == 200 && domain != null && domain.toLowerCase().endsWith("/iserver/html/login.php")
						&& (	smartAppSupport == null 
							|| (smartAppSupport != null && !("Yes".equals(smartAppSupport.getValue()))) 	
							)
				) {
					httpError = ERR_INVALID_SOFTWARE_VERSION;
					throw new ProtocolException("SMART_APP_SUPPORT:Host");
				}
			}
		}

		/**
		 * First PHPSESSID cookie in the client's store that has a domain, as a SavedCookie, or
		 * null.
		 */
		private Cookie getSessionCookie(DefaultHttpClient client) {
			final List<Cookie> cl = client.getCookieStore().getCookies();
			for (Cookie c : cl) {
				if (c.getName().equals("PHPSESSID") && c.getDomain() != null) {
			      return SavedCookie.getSavedCookie(c);
			   }
			}
		    return null; 
		}

		/**
		 * Sends req and turns the outcome into an entity or an HttpReqException carrying
		 * httpError. httpError moves through stages: ERR_NO_CONNECTION while executing,
		 * ERR_BAD_CERTIFICATE when the failure's text mentions SSL, ERR_BAD_SERVER_OR_SERVER_ERROR
		 * once a response arrives, codes set by checkSmartAppSupport during redirects or here, and
		 * ERR_OK on success. A locator check failing inside a redirect surfaces as an execute
		 * failure, so its code survives unless the text mentions SSL.
		 */
		private HttpEntity doHttpRequest(HttpUriRequest req) throws IOException {
			redirectLocation = req.getURI();
			HttpResponse response = null;
			httpError = ERR_NO_CONNECTION;
			 if( WebLogin.ctx == null)
			 {
				Log.v("proxy", "weblogin context null");
				if( SessionManager.ctx == null)
				Log.v("proxy", "session manager context null, ohoh ):");
			 }
      		Context context = WebLogin.ctx != null ? WebLogin.ctx : SessionManager.ctx;
			SharedPreferences settings = context.getSharedPreferences("proxy_credentials_file",  Context.MODE_PRIVATE);
			final int proxyStatus = settings.getInt("proxy_status", 0);
			
			try {
				URI uri = req.getURI();
				String scheme = uri.getScheme();
				int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(scheme) ? 443 : 80); 
				String host = uri.getHost() != null ? uri.getHost() : uri.toURL().getHost();
				final HttpHost targetHost = new HttpHost(host, port, scheme);
				
                // Only proxy_status 1 executes with the shared auth context; status 2 still uses
                // the proxy route set on the client, without it.
                if( proxyStatus == 1) {
                	response = (HttpResponse)httpClient.execute(targetHost, req, localContext);
                	
                }else{
				    response = (HttpResponse)httpClient.execute(targetHost, req);
                    }

			} catch (Throwable e) {
			  Log.w(Config.TAG, e);
			  // Failures whose text mentions SSL, such as handshake errors, are reported as
			  // ERR_BAD_CERTIFICATE; any other failure keeps the code set so far.
			  if (e instanceof IOException && e.toString().contains("SSL")) {
			    httpError = ERR_BAD_CERTIFICATE;
			  }
			}

			if (response != null) {
				
				httpError = ERR_BAD_SERVER_OR_SERVER_ERROR;
				try {

					// Runs the locator checks on the final response too; a failure there skips the
					// success path and ends in HttpReqException.
					checkSmartAppSupport(response, "POST".equals(req.getMethod()), proxyStatus);


                   StatusLine statusLine = response.getStatusLine();					

                   if (statusLine != null) {
                       int status = statusLine.getStatusCode();
                       // 200, 301 and 302 are the candidates; any other status throws with
                       // ERR_BAD_SERVER_OR_SERVER_ERROR. 301 and 302 arrive here when redirects
                       // are not followed.
                       if (status == 200 || 
				           status == 302 || 
                           status == 301) {
				
                           final HttpEntity entity = response.getEntity();
						   responseHeaders= response.getAllHeaders();
						   // The header sets the static WebLogin flag: "1" gives true, any other
						   // value false, and an absent header leaves it unchanged.
						   Header x_iit_ignoreRemember = response.getFirstHeader("X-IIT-IgnoreRemember");
						   if(x_iit_ignoreRemember != null)
						   {
							  if("1".equals(x_iit_ignoreRemember.getValue()))
							  {
								  WebLogin.ignoreRememberPassword = true;
							  }else
							  {
								  WebLogin.ignoreRememberPassword = false;
							  }
						   }
						
					  
                           // A 200 succeeds only with a streaming entity; a 200 with no entity or
                           // a buffered one is drained and the request fails with
                           // ERR_BAD_SERVER_OR_SERVER_ERROR. A 301 or 302 succeeds with whatever
                           // entity it has, possibly null.
                           if (status == 200 && (entity == null || !entity.isStreaming())) {
                               if (entity != null) {
                                   entity.consumeContent();
                               }
                           } else {
                       
                                    // The session cookie is captured only on this success path.
                                    receivedCookie = getSessionCookie(httpClient);
                                    
                                    httpError = ERR_OK;
                                    return entity;
                                }
                           }
                       }
                   }
                catch (ProtocolException e) {
                  Log.w(Config.TAG, e);
                }
               }
				throw new HttpReqException("Cannot execute HTTP request: " + req.toString(),
		                                           httpError);
		    }

		/**
		 * Builds a no-cache GET; a given cookie replaces everything in the client's store, while a
		 * null cookie leaves the store as the client built it.
		 */
		private HttpEntity httpGet(String url, Cookie cookie) throws IOException {
			HttpGet get;
			try {
				get = new HttpGet(url);
			} catch (IllegalArgumentException e) {
				Log.w(Config.TAG, e);
				throw new IOException("Invalid URL: \"" + url + "\" (" + e.toString() + ")");
			}
			get.setHeader("Pragma", "no-cache");
			get.setHeader("Cache-Control", "no-cache");
			if (cookie != null) {
				CookieStore cookieStore = httpClient.getCookieStore();
				cookieStore.clear();
				cookieStore.addCookie(cookie);
			}
			return doHttpRequest(get);
		}

		/**
		 * GET that sets the Cookie header by hand from cookieHeader, bypassing the cookie store.
		 */
		private HttpEntity httpCallLogoutSession(String url, String cookieHeader) throws IOException {
			HttpGet get;
			try {
				get = new HttpGet(url);
			} catch (IllegalArgumentException e) {
				Log.w(Config.TAG, e);
				throw new IOException("Invalid URL: \"" + url + "\" (" + e.toString() + ")");
			}
			get.setHeader("Cookie", cookieHeader);
			return doHttpRequest(get);
		}

		/**
		 * URL-encoded form POST with the same no-cache headers and cookie replacement as httpGet.
		 */
		private HttpEntity httpPost(String url, List<? extends NameValuePair> nameValuePairs, Cookie cookie) throws IOException {
			HttpPost post;
			try {
				post = new HttpPost(url);
			} catch (IllegalArgumentException e) {
				Log.w(Config.TAG, e);
				throw new IOException("Invalid URL: \"" + url + "\" (" + e.toString() + ")");
			}
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setHeader("Pragma", "no-cache");
			post.setHeader("Cache-Control", "no-cache");
			if (cookie != null) {
				CookieStore cookieStore = httpClient.getCookieStore();
				cookieStore.clear();
				cookieStore.addCookie(cookie);
			}
			return doHttpRequest(post);
		}
	
		/**
		 * Reads the client's store as it is now and returns the raw cookie, not a SavedCookie
		 * copy.
		 */
		public Cookie getReceivedSessionId() {
			if (httpClient != null) {
				 final List<Cookie> cl = httpClient.getCookieStore().getCookies();
					if (cl != null) {
						for (Cookie c : cl) {
							if (c.getName().equals("PHPSESSID") && c.getDomain() != null) {
							      return c;
							}
						}
			    	}
			}
			return null;
		}

		/**
		 * Publishes this request's cookie as the shared session; when the response carried no
		 * PHPSESSID that is null, which clears the shared session.
		 */
		public void saveSessionId() {
			sessionCookie = receivedCookie;
		}

		/**
		 * Consumes the entity, so the body can be read once through one of the getAs methods.
		 */
		public String getAsString() throws IOException {
			try {
				return EntityUtils.toString(entity);
			} catch (ParseException e) {
				throw new IOException(e.toString());
			}			
		}

		public byte [] getAsByteArray() throws IOException 
        {
            return EntityUtils.toByteArray(entity);
        }

		public InputStream getAsInputStream() throws IOException 
        {
            return entity.getContent();
        }
		
		/**
		 * Returns 0 both for a missing entity and for an unknown length, which the entity reports
		 * as -1.
		 */
		public long getContentLength()
        {
			if (entity != null)
            {
				long contentLength = entity.getContentLength();
				if (contentLength > 0)
                {
					return contentLength;
                }
            }
			return 0;
        }
		
		public URI getLocation() {
			return redirectLocation;
		}
		
		public int getReturnCode() {
			return returnCode;
		}
		
		/**
		 * Case-insensitive lookup of the first matching response header; defaultValue when it is
		 * absent or no headers were stored.
		 */
		public String getHeader(String key, String defaultValue) {
			String retValue = getHeader(key);
			if(retValue == null) {
				return defaultValue;
			}
			return retValue;
		}
		
		public String getHeader(String key) {
			if(responseHeaders == null)
			{
				return null;
			}
			for(Header h: responseHeaders) {
				if(h.getName().equalsIgnoreCase(key)) {
					return h.getValue();
				}
			}
			return null;
		}

		public int getLastError() {
			return httpError;
		}
		
		public static Cookie getSavedSessionId() {
			return sessionCookie;			
		}

		/**
		 * Cookie that survives Parcel round trips, keeping name, value, path and domain; the
		 * secure flag, expiry and other attributes are not written.
		 */
		public static class SavedCookie extends BasicClientCookie implements Parcelable {
			public static SavedCookie getSavedCookie(Cookie c) {
				if (c == null) {
					return null;
				}
				if (c instanceof SavedCookie) {
					return (SavedCookie) c;
				}
				return new SavedCookie(c);
			}

			public static SavedCookie getHostSessionCookie(String value, String baseUrl) {
				Uri u = Uri.parse(baseUrl);
				if (u == null) {
					return null;
				}
				SavedCookie c = new SavedCookie("PHPSESSID", value);
                c.setDomain(u.getHost());
				c.setPath(u.getPath());
				return c;
			}

			/**
			 * Copies name, value, path and domain but clears secure, so the copy is sent over http
			 * as well as https.
			 */
			private SavedCookie(Cookie c) {
				super(c.getName(), c.getValue());				
                setPath(c.getPath());
				setDomain(c.getDomain());
                setSecure(false);
			}

			private SavedCookie(String name, String value) {
				super(name, value);				
		    }

			/**
			 * The field order must match createFromParcel: name, value, path, domain.
			 */
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(getName());
				dest.writeString(getValue());
				dest.writeString(getPath());
				dest.writeString(getDomain());
			}

			private static SavedCookie createFromParcel(Parcel source) {
				String n = source.readString();
				String v = source.readString();
				SavedCookie c = new SavedCookie(n, v);
				c.setPath(source.readString());
				c.setDomain(source.readString());
				return c;
			}

			public static final Parcelable.Creator<SavedCookie> CREATOR = new Parcelable.Creator<SavedCookie>()
			{
				@Override
				public SavedCookie[] newArray(int size) {
					return new SavedCookie[size];
				}

				@Override
				public SavedCookie createFromParcel(Parcel source) {
					return SavedCookie.createFromParcel(source);
				}
			};
			
			@Override
	  	    public String toString() 
	  	    {
			   return "["+super.getName()+"="+super.getValue()+" "+super.getDomain()+" "+super.getPath()+"]";
			}

			@Override
			public int describeContents() {
				return 0;
			}
		}
	}

	/**
	 * IOException carrying one of HttpReq's ERR_ codes, -1 when built without one; WebLogin
	 * catches it to turn transport failures into retCode.
	 */
	private static class HttpReqException extends IOException {
		private int httpError;

		public HttpReqException() {
			httpError = -1;
		}

		public HttpReqException(String message) {
			super(message);
			httpError = -1;
		}

		public HttpReqException(int httpError) {
			super("Error code=" + httpError);
			this.httpError = httpError;
		}

		public HttpReqException(String message, int httpError) {
			super(message);
			this.httpError = httpError;
		}

		public int getErrorCode() {
			return httpError;
		}
	}

	/**
	 * Runs the web flows step by step and reports each outcome through retCode: a HttpReq code for
	 * transport problems, or a server code shifted into a band, 1000 plus X-IIT-Return for host
	 * login, 2000 for wakeup, 3000 for account login and 4000 for computer lookup, e.g. a
	 * mains.php?error=6 redirect becomes 4006 ERR_PHP_COMPUTER_NOT_FOUND. Session state lives
	 * partly in instance fields and partly in statics shared by all instances.
	 */
	public static class WebLogin {
		public static final int ERR_OK = 0;
		private static final int ERR_LOGIN_BASE = 1000;
		public static final int ERR_LOGIN_FAILED = 1001;
		public static final int ERR_LOGIN_ACCESS_NOT_GRANTED = 1002;
		public static final int ERR_LOGIN_LOCKED = 1003;
		private static final int ERR_WAKEUP_BASE = 2000;
		public static final int ERR_WAKEUP_INFO_FAILED = 2001;
		public static final int ERR_WAKEUP_NOT_ALLOWED = 2002;
		public static final int ERR_WAKEUP_NO_PROXY = 2003;
		public static final int ERR_WAKEUP_WRONG_MAC = 2004;
		public static final int ERR_WAKEUP_INVALID_LOGIN = 2005;
		public static final int ERR_WAKEUP_NOT_PURCHASED = 2006;
		public static final int ERR_WAKEUP_ALREADY_ONLINE = 2007;
		public static final int ERR_WAKEUP_NO_PROXY_ex = 2010;
		public static final int ERR_WAKEUP_ACCESS_LOCKED = 2444;
		private static final int ERR_ACCOUNT_BASE = 3000;
		public static final int ERR_ACCOUNT_DB_ERROR = 3001;
		public static final int ERR_ACCOUNT_WRONG_ACCOUNT_OR_PASSWORD = 3002;
		public static final int ERR_ACCOUNT_EXPIRED = 3003;
		private static final int ERR_PHP_BASE = 4000;
		public static final int ERR_PHP_DB_ERROR = 4001;
		public static final int ERR_PHP_USE_WAKEUP = 4002;
		public static final int ERR_PHP_LOGIN_INVALID = 4003;
		public static final int ERR_PHP_NEED_CERTIFICATE = 4004;
		public static final int ERR_PHP_INVALID_CLIENT_MAC_ADDRESS = 4005;
		public static final int ERR_PHP_COMPUTER_NOT_FOUND = 4006;
		public static final int ERR_PHP_COMPUTER_OFFLINE = 4123;
		public static final int ERR_PHP_NEED_DIGITAL_AUTH = 4666;
		public static final String PREF_SAVE_ACCOUNT = "com.dorlatec.saveAccount";

		private static boolean cseMode = false;
		
		/**
		 * Switches the script paths, so it must run before the requests that use WAKEUP_PHP,
		 * CONNECT2_PHP or COMPS_PHP for the change to apply.
		 */
		public static void setCse(boolean cseMode) {
			WebLogin.cseMode = cseMode;
			setScriptPaths();
		}
		
		private static boolean premiumMode = false;

		/**
		 * Premium mode is forced off when Config.domobile is set.
		 */
		public static void setPremium(boolean premium) {
			WebLogin.premiumMode = ((Config.domobile) ? false : premium);
			setScriptPaths();
		}

		private static String WAKEUP_PHP;
		private static String CONNECT2_PHP;
		private static String COMPS_PHP;
		private static String QRCHECKR_PHP;
		/**
		 * Rebuilds the script paths from the two mode flags; e.g. premium and cse give
		 * "premium/wakeup.php", neither gives "wakeup.php3", and cse switches the account and list
		 * scripts to premium/connect2.php and premium/comps.php.
		 */
		private static void setScriptPaths() {
			WAKEUP_PHP = (WebLogin.premiumMode ? "premium/" : "") + (WebLogin.cseMode ? "wakeup.php" : "wakeup.php3");
			CONNECT2_PHP = WebLogin.cseMode ? "premium/connect2.php" : "premium/connects2.php3";
			COMPS_PHP = WebLogin.cseMode ? "premium/comps.php" : "premium/comps_xml.php3";
			QRCHECKR_PHP = "qrcheckr.php";
		}

		static {
			// Sets the non-cse, non-premium paths at class load, so the paths are set before any
			// flow runs.
			setScriptPaths();
		}
		
		public static final String zerocomDomain = ".rdesk.example";
		public static final boolean useDebugLocator = false;
		public static final boolean replaceDebugHost = false;
		public static final String defaultLocatorHost = "locator" + zerocomDomain;
		public static final String debugLocatorHost = "203.0.113.10";
		public static final String defaultLocatorUrl = "https://" + defaultLocatorHost + "/";
		/**
		 * Static and shared by all instances: the host's rdesktop base URL against which logout,
		 * options, TOTP and mainframe URLs are resolved. The lookups set it from the login
		 * redirect and doLogin from the URL login parameter.
		 */
		private static String baseUrl = null;

		/**
		 * Failed-login counter sent to the host as LoginTimes and taken from X-IIT-LoginTimes;
		 * static, with loginTimesTime holding when it was last received.
		 */
		private static int loginTimes = 0;
		private static long loginTimesTime = 0;

		public int getLoginTimes()
		{

			return loginTimes;
		}

		public long getLoginTimesTime()
		{

			return loginTimesTime;
		}

		public static void setLoginTimesOnly(int loginTimes)
		{
			WebLogin.loginTimes = loginTimes;
		}

		public void setLoginTimes(int loginTimes, long loginTimesTime)
		{
			WebLogin.loginTimes = loginTimes;
			WebLogin.loginTimesTime = loginTimesTime;
		}

		/**
		 * Forgets the counter when more than 5 minutes (300000 ms) have passed since it was
		 * received; a counter received at time t and checked at t + 300001 ms is reset.
		 */
		public void checkLoginTimes()
		{
			if (WebLogin.loginTimes == 0)
			{
				return;
			}
			if (System.currentTimeMillis() - loginTimesTime > 5 * 60 *1000)
			{
				WebLogin.loginTimes = 0;
			}
		}

		private Map<String, String> loginParameters;
		private String locatorUrl;

		/**
		 * Host login page found by a lookup; doLogin posts to it and returns false while it is
		 * null.
		 */
		private String loginUrl = null;
		private String wakeupUrl = null;
		private String optionsUrl = null;
		/**
		 * URL-encoded host name from findComputer, sent as name and login in the wakeup requests.
		 */
		private String computerName = null;
		/**
		 * Set by the lookups when the server offers waking the host; checkWakeup returns it.
		 */
		private boolean isWakeupEnabled = false;
		private String wakeupPassword = null;
		/**
		 * PHPSESSID on the locator, set by accountLogin and sent with the computer list and
		 * certificate lookups.
		 */
		private Cookie serverSessionId = null;
		/**
		 * PHPSESSID on the host, set by doLogin and the lookups; sent with sessalive, logout, the
		 * password changes and the TOTP check.
		 */
		private Cookie hostSessionId = null;
		private boolean needGoogleAuth = false;
		/**
		 * Outcome of the last operation: 0 for success, a HttpReq ERR_ code or a banded server
		 * code, -1 when unknown.
		 */
		private int retCode = -1;
		/**
		 * Holds sessalive's request while it runs; set back to null when it ends.
		 */
		public static HttpReq req;
		public static boolean isCreatingFirstReq = true;
	    public static Object threadLock = new Object();        
        public static boolean threadPaused = false;        
	    public static boolean isRunningMembership = false;
		public static boolean isRunningSettings = false;
		public static boolean ignoreRememberPassword = false;

		/**
		 * Wakeup handshake state echoed back on each wakeup request; the server sends the next
		 * values in X-IIT headers, and "UNKNOWN" and -1 mark a fresh start.
		 */
		private String token = "UNKNOWN";
		private String certificate = "UNKNOWN";
		private int step = -1;
		private int vpro = 0;
		private String random = "UNKNOWN";
		private int isreset = 0;
        /**
         * Value of X-IIT-SkipWakeupPswd from startWakeup, -1 when absent or not a number.
         */
        public int skipWakeupPswd = 0;
		
		private String certificateSk = null;

		private static String savedComputerName = null;

		/**
		 * Static context for preferences, assigned by accountLogin and findComputer; HttpReq reads
		 * the proxy settings through it.
		 */
		public static Context ctx = null;

		/**
		 * Only captures the Application into SessionManager.staticViewer; every instance field
		 * starts at its default.
		 */
		public WebLogin (Activity ctx) {
			staticViewer = ctx.getApplication();
		}

		/**
		 * Fetches url with the host session and reads the one character after REASON= as the
		 * result, e.g. a body containing REASON=3 yields 3. Returns -1 when no REASON= is present,
		 * the character is not a digit, or the request fails.
		 */
		public int sessalive(String url) 
		{
			String s;
			int iReturn = -1;
	
			try 
			{
				req = new HttpReq(url, hostSessionId);
				
				s = req.getAsString();

				req.close();
				req = null;

				if (s == null)
				{
					return iReturn;
				}
		
				int iStart = s.indexOf("REASON=");
		
				if (iStart >= 0)
				{		
					iStart += "REASON=".length();
					// Only one character is read, so REASON=12 yields 1.
					s = s.substring(iStart, iStart + 1);
					
					try {
	                    iReturn = Integer.parseInt(s);
	                } catch(NumberFormatException e) {
	                	iReturn = -1;
	                }
				}
							
			} catch (IOException ex)
			{
				ex.printStackTrace();
			} finally 
			{
				if (req != null) 
				{
					req.close();
					req = null;
				}
			}
            
			return iReturn;
		}

		/**
		 * Asks the locator root without following redirects and accepts it only when
		 * SMART_APP_SUPPORT names a locator, compared ignoring case: Locator means a wakeup
		 * locator and IIT-Locator a plain one, reported through rbIsWakeup. Otherwise retCode gets
		 * ERR_BAD_LOCATOR or the transport error code and false is returned.
		 */
		public boolean checkLocator(String locatorUrl, RetBoolean rbIsWakeup) 
		{
			boolean fIsWakeup = false;
			int status = -1;

			if (locatorUrl == null)
			{
				return false;
			}

			this.locatorUrl = locatorUrl;

			// init resets the per-attempt state but keeps the URL just set.
			init();
			
			if (this.locatorUrl.charAt(this.locatorUrl.length() - 1) != '/') 
			{
				this.locatorUrl += '/'; 
			}

			HttpReq req = null;
			try 
			{
				// A null cookie starts a fresh session and records this URL, so
				// checkSmartAppSupport checks the locator's own response.
				req = new HttpReq(this.locatorUrl, null, 180000, true);
				req.getLocation().toASCIIString();
				status = HttpReq.ERR_BAD_LOCATOR;

				String smartAppSupport = req.getHeader("SMART_APP_SUPPORT");

				if ( smartAppSupport != null )
				{
					
					if ("Locator".equalsIgnoreCase(smartAppSupport))
					{
						fIsWakeup = true;
						status = HttpReq.ERR_OK;
					} else if ("IIT-Locator".equalsIgnoreCase(smartAppSupport)) 
					{
						fIsWakeup = false;
						status = HttpReq.ERR_OK;
					}
				}
			} catch (HttpReqException ex) 
			{
				status = ex.getErrorCode();
			} catch (IOException e) 
			{
			} finally 
			{
				if (req != null) 
				{
					req.close();
					req = null;
				}
			}

			if (status != HttpReq.ERR_OK) 
			{
				retCode = status;
				return false;

			} else if (rbIsWakeup != null) 
			{
				rbIsWakeup.setValue(fIsWakeup);
			}
			return true;
		}

		/**
		 * Ends the locator session stored by accountLogin: sends its saved "PHPSESSID=value" text
		 * to the saved locator URL, then clears both preferences whether or not the request
		 * succeeds.
		 */
		public void logoutSession() {

			SharedPreferences prefs = ctx.getSharedPreferences("prefs_sessionids", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			String savedLocatorUrl = prefs.getString("prefs_server_session_id_locator", null);
			String serverSessionIdStr = prefs.getString("prefs_server_session_id", null);

			try {
				HttpReq req = new HttpReq(savedLocatorUrl, serverSessionIdStr, 180000, true, null);
				req.close();
			} catch (HttpReqException ex) {

			} catch (IOException e) {
			
			} finally {
				editor.putString("prefs_server_session_id", null);

				editor.putString("prefs_server_session_id_locator", null);

				editor.commit();			
			}
			
		}

		/**
		 * Logs in with an account in two steps: a GET on the normalized locator URL must succeed,
		 * then the credentials are POSTed to CONNECT2_PHP without following the redirect. The
		 * redirect decides: comps.php or comps.php3 without ret means success, and mains.php or
		 * mains.php3 with ret=n gives retCode 3000+n. On success the session cookie is kept in
		 * serverSessionId and in preferences.
		 */
		public boolean accountLogin(String locatorUrl, String account, String password, CancelCmd cmd, Context ctx) {
			if (Config.domobile) {
				return false;
			}

		    // Assigns the static WebLogin.ctx, which init needs for the proxy settings.
		    this.ctx = ctx;


			init();

			this.locatorUrl = locatorUrl;

			
				if(locatorUrl == null)
				{
				    this.locatorUrl = defaultLocatorUrl;
							 
				}
				
			
			this.locatorUrl = this.locatorUrl.trim().replace(" ","");
			
			if (this.locatorUrl.charAt(this.locatorUrl.length() - 1) != '/') 
			{
				this.locatorUrl += '/'; 
			}

			String locatorLocation = null;
			int status = HttpReq.ERR_UNKNOWN_ERROR;
			HttpReq req = null;
			try {
				req = new HttpReq(this.locatorUrl, null, 180000, true, false, cmd);
				locatorLocation = req.getLocation().toASCIIString();
				status = HttpReq.ERR_OK;
			} catch (HttpReqException ex) {
				status = ex.getErrorCode();
			} catch (IOException e) {
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			if (status != HttpReq.ERR_OK) {
				retCode = status;
				return false;
			}

			if (locatorLocation == null) {

				retCode = HttpReq.ERR_BAD_LOCATOR;
				return false;
			}

			HttpReq req2 = null;
			String response = null;
			boolean modelLicenseExpired = false;

			List<BasicNameValuePair> nameValuePairs = makeParamList(
				"account", account, 
				"password", password, 
				"login", "login", 
				"mode", "2",
				"isAppReq", "yes");

			response = this.locatorUrl + CONNECT2_PHP;

			try {
				req2 = new HttpReq(response, nameValuePairs, null, 180000, true, cmd);
				response = req2.getLocation().toASCIIString();
				status = HttpReq.ERR_OK;
				
				// Published before the redirect is judged, so serverSessionId can be read from the
				// shared cookie on success.
				req2.saveSessionId();

				// A server reporting an expired certificate switches the UI to the membership
				// status screen and flags the login screen; ctx must be a UIScreens activity for
				// this cast.
				modelLicenseExpired = getIntHeader(req2, "X-IIT-CERT-Expired", -1) == 1;
				if (modelLicenseExpired)
				{

					UIScreens uiScreens = (UIScreens) ctx;
					Screen loginStatusScreen = Screen.findById(uiScreens, R.id.membership_status_screen);
					uiScreens.mainAnimator.setDisplayedChild(loginStatusScreen);
					((ScreenParams)Screen.findById(uiScreens, R.id.loginScreen).getParams()).isExpired = true;

				}

			} catch (HttpReqException ex) {
				status = ex.getErrorCode();
			} catch (IOException e) {
				status = HttpReq.ERR_UNKNOWN_ERROR;
            } finally {
				if(req2 != null){
					req2.close();
				}

			}

			// An expired license ends the login with false and leaves retCode unchanged.
			if (modelLicenseExpired) {
				return false;
			}

			if (status != HttpReq.ERR_OK) {
				retCode = status;
				return false;
			}

			int ret = HttpReq.ERR_UNKNOWN_ERROR;
			if (response != null) {
				try {
				  Uri uri = Uri.parse(response);
				  String retParam = uri.getQueryParameter("ret");
				  String lastPath = uri.getLastPathSegment();
				  
				  if (retParam == null && ("comps.php3".equals(lastPath) || "comps.php".equals(lastPath)))
				  {
					  ret = HttpReq.ERR_OK;
				  } else if (retParam != null && ("mains.php".equals(lastPath) || "mains.php3".equals(lastPath)))
				  {
					  try {
						  ret = Integer.parseInt(retParam);
					  } catch(NumberFormatException e) {}
				  }
				  
				} catch(UnsupportedOperationException e) {	
			     }
			}

			if (ret == HttpReq.ERR_OK)
			{
				// A cancel arriving after the server accepted the login still returns false, and
				// nothing is stored.
				if(cmd != null && cmd.isCancelled())
					return false;
				this.serverSessionId = HttpReq.getSavedSessionId();

				SharedPreferences prefs = WebLogin.ctx.getSharedPreferences("prefs_sessionids", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				// Stored as name=value text, the form the logout constructor sends back verbatim
				// as the Cookie header.
				editor.putString("prefs_server_session_id", HttpReq.getSavedSessionId().getName() + "=" + HttpReq.getSavedSessionId().getValue());
				editor.putString("prefs_server_session_id_locator", this.locatorUrl);

				editor.commit();
				return true;
			}

			// e.g. ret=2 gives 3002 ERR_ACCOUNT_WRONG_ACCOUNT_OR_PASSWORD; a redirect matching
			// neither pattern leaves ret at -1 and gives 2999.
			retCode = ret + 3000;
			return false;
		}

		ComputerState[] getComputerList(boolean refresh) {
			return getComputerList(serverSessionId, refresh);
		}
			
		ComputerState[] getComputerList() {
			return getComputerList(serverSessionId, true);
		}
			
		ComputerState[] getComputerList(CancelCmd cmd) {
			return getComputerList(serverSessionId, true, cmd);
		}

		ComputerState[] getComputerList(Cookie serverSessionId, boolean refresh) {
			return this.getComputerList(serverSessionId, refresh, null);
		}

		/**
		 * Fetches the computer list from COMPS_PHP with redirects followed: in cse mode by POST
		 * with isAppReq and unit_key, otherwise by GET, and without a session cookie the shared
		 * one is sent. The XML is parsed only when the final URL with its query removed still ends
		 * in COMPS_PHP and X-IIT-Return is 0; e.g. a final .../premium/comps.php?refresh=1
		 * qualifies. A successful request yielding no list sets retCode to ERR_NO_DATA.
		 */
		ComputerState[] getComputerList(Cookie serverSessionId, boolean refresh, CancelCmd cmd) {
			if (Config.domobile) {
				return null;
			}
			ComputerState[] computerList = null;

			retCode = HttpReq.ERR_UNKNOWN_ERROR;
			String url = locatorUrl + COMPS_PHP;
			if (refresh) {
				url += "?refresh=1";
			}
			int status = HttpReq.ERR_UNKNOWN_ERROR;
			HttpReq req = null;
			try {
				if (WebLogin.cseMode) {


					List<BasicNameValuePair> nameValuePairs = makeParamList("isAppReq", "yes", "unit_key","1000");

					if (serverSessionId == null)
					{
					    req = new HttpReq(url, nameValuePairs, cmd);
					} else
					{
					    req = new HttpReq(url, nameValuePairs, serverSessionId, cmd);
					}
				} else {
					if (serverSessionId == null)
					{
					    req = new HttpReq(url, cmd);
					} else
					{
					    req = new HttpReq(url, serverSessionId, cmd);
					}
				}
				status = HttpReq.ERR_OK;

				// A cancel after the response returns null with retCode still ERR_UNKNOWN_ERROR;
				// the finally block still closes the request.
				if(cmd != null && cmd.isCancelled()) return null;
				retCode = getIntHeader(req, "X-IIT-Return", -1);

				String locString = req.getLocation().toASCIIString();

				if (locString != null) {
					int idx = locString.indexOf('?');
					String resourcePath = idx != -1 ? locString.substring(0, idx) : locString;
					if (resourcePath.endsWith(COMPS_PHP) && retCode == HttpReq.ERR_OK) {
						InputStream xmlDataStream = req.getAsInputStream();
						if (xmlDataStream != null) {
							computerList = ComputerState.parseXml(xmlDataStream);
							xmlDataStream.close();
						}
					}
				}

			} catch (HttpReqException ex) {
				status = ex.getErrorCode();
			} catch (IOException e) {
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			if (status != HttpReq.ERR_OK) {
				retCode = status;
				return null;
			} else if (computerList == null) {
				retCode = HttpReq.ERR_NO_DATA;
			}
			return computerList;
		}

		/**
		 * Looks up a host by client certificate: GET connects3.php3 on the locator session without
		 * following. A login.php redirect with id and no error is a match, and the login page is
		 * then opened on a new session without redirects or smart-app checks, the user name read
		 * from X-Username and the host session saved, after which logout() ends that session
		 * again. A mains.php?error=n redirect gives retCode 4000+n and, with wk=1, can enable
		 * wakeup.
		 */
		public boolean findComputerByCert(String certificateSk, 
								   RetBoolean rbNeedCert,
								   RetVal<String> sbRichTextLink, 
								   CancelCmd cmd)
		{
			if (rbNeedCert != null) {
				rbNeedCert.setValue(false);
			}
			String redirect = null;
			HttpReq req = null;

			int httpStatus = HttpReq.ERR_UNKNOWN_ERROR;
			try {
				req = new HttpReq(locatorUrl + "premium/connects3.php3?cert=" + certificateSk, serverSessionId, true, cmd);
					redirect = req.getLocation().toASCIIString();
					httpStatus = HttpReq.ERR_OK;
				
			} catch (HttpReqException ex) {
				httpStatus = ex.getErrorCode();
			} catch (IOException e) {
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			retCode = httpStatus;

			int status = -1;
			boolean isWakeup = false;
			String id = null;
			String userName = null;
			
			if (redirect != null) {
				try
				{
				  Uri uri = Uri.parse(redirect);
				  id = uri.getQueryParameter("id");
				  String error = uri.getQueryParameter("error");
				  String wakeup = uri.getQueryParameter("wk");
				  String lastPath = uri.getLastPathSegment();
				  
				  
				  if (id != null && error == null && ("login.php".equals(lastPath) || "login.php3".equals(lastPath)))
				  {
					  status = 0;
					  String url = redirect;
					  int index = url.indexOf("/html/" + lastPath);
				 	   if (index != -1)
					    {					
						  baseUrl = url.substring(0, index) + "/rdesktop/";	
						}		
					  
				  } else if (error != null && ("mains.php".equals(lastPath) || "mains.php3".equals(lastPath)))
				  {
					  try {
                         status = Integer.parseInt(error);
				      } catch(NumberFormatException e) {}
					 
					  if ("1".equals(wakeup))
					  {
                          isWakeup = true;
                      }
				  }
				  
				} catch(UnsupportedOperationException e) {	
			     }
			}
				

			// status stays -1 when the redirect matches neither pattern, so it is neither shifted
			// nor treated as success.
			if (status > 0) {
				status += 4000;
				if (httpStatus == HttpReq.ERR_OK) {
                     retCode = status;
				}
			}

			if (httpStatus == HttpReq.ERR_OK && status == HttpReq.ERR_OK) {
				HttpReq req2 = null;
				try {
					// noRedirect and noSmartAppCheck are both true, and the null cookie starts a
					// fresh host session.
					req2 = new HttpReq(redirect, null, cmd, true, true);

					if (processResult(req2))
					{
						userName = req2.getHeader("X-Username");
						
						req2.saveSessionId();
						hostSessionId = HttpReq.getSavedSessionId();

					}
				} catch (HttpReqException ex) {
					retCode = ex.getErrorCode();
				} catch (IOException e) {
					Log.w(Config.TAG, e);
				} finally {
                    if (req2 != null) {
						req2.close();
					}
				}
				
				logout();
				
				if(cmd != null && cmd.isCancelled()) return false;
				
				if (userName != null && id != null) {
					if (sbRichTextLink != null) {
						sbRichTextLink.setValue(userName);
					}

					// loginUrl keeps only the id parameter, e.g. ...login.php?id=7&x=1 becomes
					// ...login.php?id=7.
					loginUrl = Uri.parse(redirect)
					.buildUpon()
					.clearQuery()
					.appendQueryParameter("id", id)
					.build()
					.toString();

					return true;
				}
				
				return false;
			
			} else if(httpStatus == HttpReq.ERR_BAD_LOCATOR)
			{
				isWakeupEnabled = false;
				return false;
			}
				
			if (rbNeedCert != null) {
				// 4004 ERR_PHP_NEED_CERTIFICATE, 4666 ERR_PHP_NEED_DIGITAL_AUTH and a
				// certificate-related transport failure all ask the caller for a certificate.
				if (status == 4004 || httpStatus == HttpReq.ERR_BAD_CERTIFICATE || status == 4666) {
					rbNeedCert.setValue(true);
				} else {
					rbNeedCert.setValue(false);
				}
			}

			// Wakeup is offered only for 4002 or 4006 together with wk=1 on the redirect.
			if ((status == 4002 || status == 4006) && isWakeup) {
			   isWakeupEnabled = true;
			} else
			{
			   isWakeupEnabled = false;	
			}

			return false;
			
		}
		
		/**
		 * Opens the host login page directly under locatorUrl with one of two fixed ids chosen by
		 * scheme, following redirects with a 10-minute (600000 ms) timeout. A final login.php or
		 * login.php3 URL with id and neither e nor error is a match: it becomes loginUrl and sets
		 * baseUrl. Otherwise a numeric e, or error when e is absent, becomes retCode 4000+n.
		 */
		public boolean findComputerByUrl(String locatorUrl, CancelCmd cmd, RetBoolean rbNeedCert)
	    {

			// locatorUrl must already end with '/', since the path is appended directly.
			String locatorLocation = locatorUrl + "iServer/html/login.php?id=" + (locatorUrl.startsWith("https://") ? 2147483646L :  2147483647L);
			int clientId = -1;
			retCode = HttpReq.ERR_UNKNOWN_ERROR;
			int status = HttpReq.ERR_UNKNOWN_ERROR;

			HttpReq req = null;
			try 
			{
				req = new HttpReq(locatorLocation, (Cookie) null, 600000, cmd);
				locatorLocation = req.getLocation().toASCIIString();
				status = HttpReq.ERR_OK;
			} catch (HttpReqException ex) {
				status = ex.getErrorCode();
			} catch (IOException e) {	
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			if (status != HttpReq.ERR_OK) {
				retCode = status;
			}

			if (status == HttpReq.ERR_OK && locatorLocation != null) {
				try
				{
				  Uri uri = Uri.parse(locatorLocation);
				  String id = uri.getQueryParameter("id");
				  String error = uri.getQueryParameter("e");
				  String errorLong = uri.getQueryParameter("error");
				  if (error == null) {
					  error = errorLong;
				  }
				  String lastPathSegment = uri.getLastPathSegment();

				  if (id != null && error == null &&
					 ("login.php".equals(lastPathSegment) || "login.php3".equals(lastPathSegment)))
				  {
					 String url = locatorLocation;
					 int index = url.indexOf("/html/" + lastPathSegment);
					 if (index != -1)
					 {
					    baseUrl = url.substring(0, index) + "/rdesktop/";			   	
					 }
					 clientId = HttpReq.ERR_OK;
				  } else if (error != null)
				  {
					  try {
                         clientId = Integer.parseInt(error);
				      } catch(NumberFormatException e) {	}
				  }
				  
				} catch(UnsupportedOperationException e) 
				{	
				}
			}

			if (status == HttpReq.ERR_OK && clientId == HttpReq.ERR_OK) 
			{
				loginUrl = locatorLocation;
				hostSessionId = HttpReq.getSavedSessionId();
				return true;		
			}
		
			if( clientId > 0 )
			{
				clientId += 4000;
				retCode = clientId; 
			}

			if (rbNeedCert != null) 
			{
				if (clientId == 4004 || status == HttpReq.ERR_BAD_CERTIFICATE || clientId == 4666) 
				{
					rbNeedCert.setValue(true);
				} else 
				{
					rbNeedCert.setValue(false);
				}
			}		
			return false;	
		}

		public boolean findComputer(String computerName, Context ctx) {
			return findComputer(null, computerName, ctx);
		}

		public boolean findComputer(String locatorUrl, String computerName, Context ctx) {
			return findComputer(locatorUrl, computerName, null, ctx);
		}

		public boolean findComputer(String locatorUrl, String computerName, RetBoolean rbNeedCert, Context ctx) {
			return findComputer(locatorUrl, computerName, rbNeedCert, null, ctx);
		}

		/**
		 * Judges where the host login page redirected. No error or e parameter means success and
		 * sets baseUrl from the /html/ prefix; mains.php error=n gives 4000+n; login.php or login
		 * e=4, 3 and 2 map to 4123 ERR_PHP_COMPUTER_OFFLINE, 4002 ERR_PHP_USE_WAKEUP and 4006
		 * ERR_PHP_COMPUTER_NOT_FOUND. Any other shape leaves retCode ERR_UNKNOWN_ERROR and returns
		 * false.
		 */
		private boolean processResult(HttpReq req2)
		{
			String response = req2.getLocation().toASCIIString();
			int clientId = -1;
			retCode = HttpReq.ERR_UNKNOWN_ERROR;

			if (response == null) 
			{
				return false;
			}

			Uri uri = Uri.parse(response);

			String errorCode = uri.getQueryParameter("error");
			String errorCodeE = uri.getQueryParameter("e");
			String lastPath = uri.getLastPathSegment();
			
			if (errorCode == null && errorCodeE == null)
			{
	              int index = response.indexOf("/html/" + lastPath);
	              if (index != -1)
			         {					
					    baseUrl = response.substring(0, index) + "/rdesktop/";	
					    }	
			      clientId = HttpReq.ERR_OK;				
			} 
			else if (errorCode != null && ("mains.php".equals(lastPath) || "mains.php3".equals(lastPath)))
			{
				try {
					clientId = Integer.parseInt(errorCode);
				} catch(NumberFormatException e) {}
			} else if (errorCodeE != null && ("login.php".equals(lastPath) || "login".equals(lastPath)))
			{
				  int errorCode2 = -1;
				  
				  try {
					errorCode2 = Integer.parseInt(errorCodeE);
				  } catch(NumberFormatException e) {}
				  if (errorCode2 == 4)
					{
                        clientId = 123;
					} else if (errorCode2 == 3)
					{
						clientId = 2;
					} else if (errorCode2 == 2)
					{
                        clientId = 6;
					}
			   }
		   
			if (clientId > 0) 
			{
				clientId += 4000;
				retCode = clientId;  
			}

			if (clientId != HttpReq.ERR_OK)
			{
				return false;
			}

			retCode = HttpReq.ERR_OK;
			return true;

		}

		/**
		 * Finds a host by name in two requests. The first GET asks the locator with the
		 * URL-encoded name without following, keeps the redirect and publishes the new locator
		 * session to the shared cookie. The second GET follows that redirect on the shared
		 * session, and its final URL is judged as in processResult, with wk=1 or e=3 marking
		 * wakeup. On a match it stores loginUrl and computerName, then still returns false if the
		 * host reports an expired certificate.
		 */
		public boolean findComputer(String locatorUrl, String computerName, RetBoolean rbNeedCert, CancelCmd cmd, Context ctx) {
			this.ctx = ctx;

			init();

			this.locatorUrl = locatorUrl;

			if(locatorUrl == null)
				{
					this.locatorUrl = defaultLocatorUrl;		 
				}

			this.locatorUrl = this.locatorUrl.trim().replace(" ","");

			if (this.locatorUrl.charAt(this.locatorUrl.length() - 1) != '/') {
				this.locatorUrl += '/'; 
			}

			if (!(computerName + this.locatorUrl).equals(savedComputerName))
			{
				savedComputerName = computerName + this.locatorUrl;
			}

			if (rbNeedCert != null) {
				rbNeedCert.setValue(false);
			}

			String encodedComputerName = computerName;
			
			try {
				// Spaces become '+' and other reserved characters %XX escapes, e.g. "My PC" is
				// sent as "My+PC".
				encodedComputerName = URLEncoder.encode(computerName,"UTF-8");
			} catch (UnsupportedEncodingException e) { }

			String redirect = null;
			HttpReq req = null;
			Cookie serverSessionId =null; 
			int status = HttpReq.ERR_UNKNOWN_ERROR;
			
			try {
				// The encoded name forms the whole query string of the locator URL.
				req = new HttpReq(this.locatorUrl + "?" + encodedComputerName,  null,
						600000, true, false , cmd);

				redirect = req.getLocation().toASCIIString();
				serverSessionId = req.getReceivedSessionId();
				req.saveSessionId();
				status = HttpReq.ERR_OK;
			} catch (HttpReqException ex) {
				status = ex.getErrorCode();
				serverSessionId = null;
			} catch (IOException e) {
			} finally {
				if (req != null) {
					req.close();
				}
			}

			if(cmd != null && cmd.isCancelled()) return false;

			retCode = status;

			if (status != HttpReq.ERR_OK || redirect == null) 
			{
				return false;
			}

			try {
				  Uri uri = Uri.parse(redirect);
				  
				  String target = uri.getLastPathSegment();
				  // connects.php3 redirects get bcheck=1 appended with '&', so the redirect is
				  // expected to carry a query already.
				  if ("connects.php3".equals(target))
				  {
					 redirect += "&bcheck=1";
				  }  
			} catch(UnsupportedOperationException e) { }
				
			req = null;
			String loginLocation = null;
			status = HttpReq.ERR_OK;
						
			if(cmd != null && cmd.isCancelled()) return false;

			try {				
				// No cookie argument, so the shared session published by saveSessionId above is
				// sent, and redirects are followed.
				req = new HttpReq(redirect, 600000, cmd);
			 
				loginLocation = req.getLocation().toASCIIString();
				// A positive X-IIT-Return seen on a followed redirect ends the lookup at once with
				// 4000 plus it, e.g. 123 gives 4123.
				int returnCode = req.getReturnCode();
				if (returnCode > 0)
				{
					retCode = returnCode + 4000;
					return false;
				}
			
			} catch (HttpReqException ex) {
				status = ex.getErrorCode();
			} catch (IOException e) {}
			finally
			{
				if(req != null)
				{
					req.close();
					req = null;
				}
			}

			if(cmd != null && cmd.isCancelled()) return false;

			retCode = status;

			int clientId = -1;
			int tempST = -1;
			boolean isWakeup = false;
			
			if (loginLocation != null) {
				try
				{
				  Uri uri = Uri.parse(loginLocation);
				  String token = uri.getQueryParameter("id");
				  String error = uri.getQueryParameter("error");
				  String errorE = uri.getQueryParameter("e");
				  String wkp = uri.getQueryParameter("wk");
				  String lang = uri.getQueryParameter("lang");
				 
				  String lastPathSegment = uri.getLastPathSegment();
				  
				  if (token != null && error == null && errorE == null &&
					 ("login.php".equals(lastPathSegment) || "login.php3".equals(lastPathSegment)))
				  {
					  clientId = HttpReq.ERR_OK;
					  String url = loginLocation;
					  int index = url.indexOf("/html/" + lastPathSegment);
				 	  if (index != -1)
					    {					
						  baseUrl = url.substring(0, index) + "/rdesktop/";						    
					    }					
				  } else if (error != null && ("mains.php".equals(lastPathSegment) || "mains.php3".equals(lastPathSegment)))
				  {
					  try {
                         clientId = Integer.parseInt(error);
					    } catch(NumberFormatException e) {}
					  if ("1".equals(wkp))
					   {
                          isWakeup = true;
                       }
				  } else if (errorE != null && ("login.php".equals(lastPathSegment) || "login".equals(lastPathSegment))) 
				  {	  
					  try { 
						tempST = Integer.parseInt(errorE);
					    } catch(NumberFormatException e) {	}
					 
					  // The e codes are translated into mains.php error numbers before the shift
					  // below: 4 becomes 123 (4123, offline), 3 becomes 2 (4002, with wakeup) and
					  // 2 becomes 6 (4006).
					  if  (tempST == 4)
					  {   
						clientId = 123;
					  } else if (tempST == 3)
					  {
                        clientId = 2;
                        isWakeup = true;
				      } else if (tempST == 2)
				      {
                        clientId = 6;
				      }
				  } else if (error != null && loginLocation.contains("/?"))
				  {
					  // An error on a URL containing "/?" is read the same way as one on
					  // mains.php.
					  try {
                         clientId = Integer.parseInt(error);
					    } catch(NumberFormatException e) {}
				  }

				  // a Japanese host reached over a secure root-path session turns premium mode off
				  if (lang != null && "jp".equals(lang) && serverSessionId != null
						  && "/".equals(serverSessionId.getPath()) && serverSessionId.isSecure())
				  {
					  setPremium(false);
				  }
				  
				} catch(UnsupportedOperationException e) {	
			    }
			}
		
			// Server codes land in the 4000 band but replace retCode only when the second request
			// succeeded.
			if (clientId > 0) 
			{
				clientId += 4000;
				if (status == HttpReq.ERR_OK) {
					retCode = clientId;
				}
			}

			if (status == HttpReq.ERR_OK && clientId == HttpReq.ERR_OK) 
			{
				this.loginUrl = loginLocation;				
				this.computerName = encodedComputerName;

				boolean isExpired = false; 
				HttpReq req2 = null;
				try {
					// Opens the login page once more to read X-IIT-CERT-Expired; a failure here is
					// ignored and the lookup still counts as a success.
					req2 = new HttpReq(this.loginUrl, 600000, cmd);
					boolean modelLicenseExpired = getIntHeader(req2, "X-IIT-CERT-Expired", -1) == 1;
					if (modelLicenseExpired){
						UIScreens uiScreens = (UIScreens) ctx;
						if(!Config.domobile){
						Screen loginStatusScreen = Screen.findById(uiScreens, R.id.membership_status_screen);
						uiScreens.mainAnimator.setDisplayedChild(loginStatusScreen);
						((ScreenParams)Screen.findById(uiScreens, R.id.loginScreen).getParams()).isExpired = true;
						
						}
						isExpired = true;
					}

				} catch (HttpReqException ex) {
					
				} catch (IOException e) {
					
				} finally {

					if( req2 != null){
						req2.close();
					}
				}

				return !isExpired;
			}
			
			if(status == HttpReq.ERR_BAD_LOCATOR)
			{
                isWakeupEnabled = false;
				return false;
			}
			
			if (rbNeedCert != null) {
				if (clientId == 4004 || status == HttpReq.ERR_BAD_CERTIFICATE || clientId == 4666) {
					rbNeedCert.setValue(true);
				} else {
					rbNeedCert.setValue(false);
				}
			}

			if ((clientId == 4002 || clientId == 4006) && isWakeup)
			{
				isWakeupEnabled = true;			
			} else
			{
				isWakeupEnabled = false;			
			}

			// computerName is kept for the wakeup requests, which send it as name and login.
			if (isWakeupEnabled)
			{
				this.computerName = encodedComputerName;
			}
			 
			return false;
		}
		
		public String getLocator() {
			return locatorUrl;
		}

		public boolean checkWakeup() {
			return isWakeupEnabled;
		}

		/**
		 * Restarts the wakeup handshake by POSTing the stored name and password with step 0 and
		 * isreset 1 to WAKEUP_PHP?wk=1&isreset=1&name=..., then takes the next token, certificate,
		 * step, vpro and random values from the X-IIT headers. A positive X-IIT-Return becomes
		 * 2000 plus it; a missing one gives -1 and false.
		 */
		public boolean doReset() {
			step = 0;
			isreset = 1;
						
			List<BasicNameValuePair> nameValuePairs = makeParamList(
				"name", computerName, 
				"pswd", wakeupPassword, 
				"wakenow", "OK");
			nameValuePairs = addToParamList(nameValuePairs, 
				"token", token, 
				"certificate", certificate, 
				"step", String.valueOf(step), 
				"isreset", String.valueOf(isreset), 
				"login", computerName,
				"vpro", String.valueOf(vpro),
				"randommm", random);
			
			HttpReq req = null;
			wakeupUrl = locatorUrl + WAKEUP_PHP + "?wk=1&isreset=" + isreset;
			try {
				req = new HttpReq(wakeupUrl + "&name=" + computerName, nameValuePairs);
				token = req.getHeader("X-IIT-Token");
				certificate = req.getHeader("X-IIT-Certificate");
				step = getIntHeader(req, "X-IIT-Step", -1);
				vpro = getIntHeader(req, "X-IIT-Vpro", 0);
				random = req.getHeader("X-IIT-Random");
				retCode = getIntHeader(req, "X-IIT-Return", -1);
				if (retCode > 0){
					retCode += 2000;
				}
			} catch (IOException ex) {
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			return retCode == HttpReq.ERR_OK;
		}

		/**
		 * First wakeup request: clears the handshake state, GETs
		 * WAKEUP_PHP?wk=1&isreset=0&name=... and stores the returned state, the password-skip flag
		 * and the session cookie, which the later wakeup POSTs send because they pass no cookie of
		 * their own. True only when X-IIT-Return is 0.
		 */
		public boolean startWakeup() {
			HttpReq req = null;
			retCode = HttpReq.ERR_UNKNOWN_ERROR;
			token = "UNKNOWN";
			certificate = "UNKNOWN";
			step = -1;
			vpro = 0;
			random = "UNKNOWN";
			isreset = 0;
			wakeupUrl = locatorUrl + WAKEUP_PHP + "?wk=1&isreset=" + isreset;
			try {
				req = new HttpReq(wakeupUrl + "&name=" + computerName);
				
				token = req.getHeader("X-IIT-Token");
				certificate = req.getHeader("X-IIT-Certificate");
				step = getIntHeader(req, "X-IIT-Step", -1);
				vpro = getIntHeader(req, "X-IIT-Vpro", 0);
				random = req.getHeader("X-IIT-Random");
                skipWakeupPswd = getIntHeader(req, "X-IIT-SkipWakeupPswd", -1);
                retCode = getIntHeader(req, "X-IIT-Return", -1);
				if (retCode > 0){
					retCode += 2000;
				}
				req.saveSessionId();
			} catch (IOException ex) {
				Log.w(Config.TAG, ex);
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			return retCode == HttpReq.ERR_OK;
		}

		/**
		 * Sends the wakeup password with the handshake state; the password is kept for doReset.
		 */
		public boolean doWakeup(String wakeupPassword) {
			this.wakeupPassword = wakeupPassword;

			List<BasicNameValuePair> nameValuePairs = makeParamList(
				"name", computerName, 
				"pswd", wakeupPassword, 
				"wakenow", "OK");
			
			return doWakeupRequest(nameValuePairs);
		}

		
		/**
		 * Wakeup without a password, setting step to 1 before the state is sent.
		 */
		public boolean newdoWakeup() {
			List<BasicNameValuePair> nameValuePairs = makeParamList(
				"name", computerName, 
				"wakenow", "OK");
			
			step = 1;
			return doWakeupRequest(nameValuePairs);

		}

		/**
		 * Reads the outcome of the last handshake call: step 3 with return code 0 means the host
		 * is up.
		 */
		public boolean isWakenUp() {

			return retCode == HttpReq.ERR_OK && step == 3; 
		}

		/**
		 * Asks for the current state instead of triggering a wake; isWakenUp then reads the
		 * result.
		 */
		public boolean checkWakenUp() {
			List<BasicNameValuePair> nameValuePairs = makeParamList(
				"name", computerName,
				"checknow", "OK");

			return doWakeupRequest(nameValuePairs);
		}

		/**
		 * Starts a wakeup by certificate on the locator session, following redirects. Header
		 * results win: when X-IIT-Return was present, or no location was recorded, it returns at
		 * once. Otherwise, in cse mode only, a final mains.php?error=n gives 4000+n; outside cse
		 * mode retCode stays ERR_UNKNOWN_ERROR and false is returned.
		 */
		public boolean startWakeupByCert(String certificateSk, CancelCmd cancel) {
			HttpReq req = null;
			retCode = HttpReq.ERR_UNKNOWN_ERROR;
			token = "UNKNOWN";
			certificate = "UNKNOWN";
			step = -1;
			vpro = 0;
			random = "UNKNOWN";
			isreset = 0;

			wakeupUrl = locatorUrl + WAKEUP_PHP + "?wk=1";

			List<BasicNameValuePair> nameValuePairs = makeParamList("wakeup", certificateSk);

			String redirect = null;
			try {
				req = new HttpReq(wakeupUrl, nameValuePairs, serverSessionId, 180000, false , cancel);
				redirect = req.getLocation().toASCIIString();
				
				token = req.getHeader("X-IIT-Token");
				// When the server sends no certificate header, the caller's certificate is kept
				// for the following requests.
				certificate = req.getHeader("X-IIT-Certificate", certificateSk);
				step = getIntHeader(req, "X-IIT-Step", -1);
				vpro = getIntHeader(req, "X-IIT-Vpro", 0);
				random = req.getHeader("X-IIT-Random");

                retCode = getIntHeader(req, "X-IIT-Return", -1);
				if (retCode > 0){
					retCode += 2000;
				}
			} catch (IOException ex) {
				Log.w(Config.TAG, ex);
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			if (retCode != HttpReq.ERR_UNKNOWN_ERROR || redirect == null) {
				return retCode == HttpReq.ERR_OK;
			}

			String error = null;
			String lastPathSegment = null;
			try {
				Uri uri = Uri.parse(redirect);
				error = uri.getQueryParameter("error");
				lastPathSegment = uri.getLastPathSegment();
			} catch (UnsupportedOperationException ex) {
			}
			if (cseMode && ("mains.php".equals(lastPathSegment) && error != null)) {
				try {
					retCode = Integer.parseInt(error);
				} catch(NumberFormatException e) {}
			}

			if (retCode > 0) {
				retCode += 4000;
			}

			return retCode == HttpReq.ERR_OK;
		}

		/**
		 * 2010 is reported as 2003, so callers see both no-proxy variants as ERR_WAKEUP_NO_PROXY.
		 */
		public int getRetCode() {
			return retCode == ERR_WAKEUP_NO_PROXY_ex ? ERR_WAKEUP_NO_PROXY : retCode;
		}

		public int getStep() {
			return step;
		}

		public boolean isVPRO() {
			return vpro == 1;
		}
		
		/**
		 * Adds the current handshake state to the form, POSTs it on the shared session to the
		 * wakeupUrl set by the last start call, then replaces the state from the X-IIT headers. A
		 * header the server omits becomes null and is left out of the next form, since
		 * addToParamList skips null values; the certificate keeps its old value instead.
		 */
		private boolean doWakeupRequest(List<BasicNameValuePair> nameValuePairs) {
			HttpReq req = null;
			nameValuePairs = addToParamList(nameValuePairs, 
				"token", token, 
				"certificate", certificate, 
				"step", String.valueOf(step), 
				"isreset", String.valueOf(isreset), 
				"login", computerName,
				"vpro", String.valueOf(vpro),
				"randommm", random);

			retCode = HttpReq.ERR_UNKNOWN_ERROR;
			try {
				req = new HttpReq(wakeupUrl, nameValuePairs);
				token = req.getHeader("X-IIT-Token");
				certificate = req.getHeader("X-IIT-Certificate", certificate);
				step = getIntHeader(req, "X-IIT-Step", -1);
				vpro = getIntHeader(req, "X-IIT-Vpro", 0);
				random = req.getHeader("X-IIT-Random");
				retCode = getIntHeader(req, "X-IIT-Return", -1);
				if (retCode > 0){
					retCode += 2000;
				}
			} catch (IOException ex) {
				Log.w(Config.TAG, ex);
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			return retCode == HttpReq.ERR_OK;
		}

		public void logout() {
			if (baseUrl == null || ctx == null) {
				return;
			}
			
			String url;
			try {
				URL base = new URL(baseUrl);
				URL logoutUrl = new URL(base, "../html/");
				url = logoutUrl.toExternalForm() + "logout.php";
			} catch (MalformedURLException e) {
				Log.w(Config.TAG, e);
				return;
			}

			try {
				HttpReq req = new HttpReq(url, hostSessionId, 3000);
				req.close();
			} catch (IOException e) {
				Log.w(Config.TAG, e);
			}
		}
	
		/**
		 * Submits form1 of option2.php on the host session: the new password twice plus the
		 * remember flag, with form2's fields sent empty. True when X-IIT-Return is 0.
		 */
		public boolean changePassword1(String oldPassword, String newPassword, boolean rememberPassword) {
			if (baseUrl == null) {
				return false;
			}
			try {
				URL base = new URL(baseUrl);
				URL optionsURL = new URL(base, "../html/");
				optionsUrl = optionsURL.toExternalForm() + "option2.php";
			} catch (MalformedURLException e) {
				Log.w(Config.TAG, e);
				return false;
			}

			List<BasicNameValuePair> nameValuePairs = makeParamList(
					"old1", oldPassword, "new11", newPassword, "new12", newPassword, "rm", rememberPassword ? "1" : "0",
					"submit1", "submit", 
					"old2", "", "new21", "", "new22", "",
					"en", "",
					"wdevice", "b",
					"email", ""
			);

			String url = optionsUrl + "?f=form1";
			retCode = HttpReq.ERR_UNKNOWN_ERROR;

			HttpReq req = null;
			try {
				req = new HttpReq(url, nameValuePairs, hostSessionId);
				retCode = getIntHeader(req, "X-IIT-Return", -1);
			} catch (IOException ex) {
				Log.w(Config.TAG, ex);
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			return retCode == HttpReq.ERR_OK;
		}

		/**
		 * Submits form2 with the second old and new password group, with form1's fields empty and
		 * rm set to 0.
		 */
		public boolean changePassword2(String oldPassword, String newPassword) {
			if (baseUrl == null) {
				return false;
			}
			try {
				URL base = new URL(baseUrl);
				URL optionsURL = new URL(base, "../html/");
				optionsUrl = optionsURL.toExternalForm() + "option2.php";
			} catch (MalformedURLException e) {
				Log.w(Config.TAG, e);
				return false;
			}

			List<BasicNameValuePair> nameValuePairs = makeParamList(
					"old1", "", "new11", "", "new12", "", "rm", "0",
					"submit2", "submit", 
					"old2", oldPassword, "new21", newPassword, "new22", newPassword,
					"en", "",
					"wdevice", "b",
					"email", ""
			);

			String url = optionsUrl + "?f=form2";
			retCode = HttpReq.ERR_UNKNOWN_ERROR;

			HttpReq req = null;
			try {
				req = new HttpReq(url, nameValuePairs, hostSessionId);
				retCode = getIntHeader(req, "X-IIT-Return", -1);
			} catch (IOException ex) {
				Log.w(Config.TAG, ex);
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			return retCode == HttpReq.ERR_OK;
		}

		/**
		 * Checks a TOTP code against qrcheckr.php beside baseUrl, passing the host session both as
		 * cookie and as PHPSESSID query value; true only when X-IIT-TOTP-Check is exactly "true".
		 * hostSessionId must be set.
		 */
		public boolean verifyGoogleAuthCode(String googleAuthCode) {
			if (baseUrl == null) {
				return false;
			}

			String qrCheckUrl;

			try {
				URL base = new URL(baseUrl);
				URL fullBase = new URL(base, QRCHECKR_PHP);
				qrCheckUrl = fullBase.toExternalForm();
			} catch (MalformedURLException e) {
				Log.w(Config.TAG, e);
				return false;
			}

			// Neither value is URL-encoded here.
			qrCheckUrl += "?PHPSESSID=" + hostSessionId.getValue() + "&code=" + googleAuthCode;

			retCode = HttpReq.ERR_UNKNOWN_ERROR;

			HttpReq req = null;
			try {
				req = new HttpReq(qrCheckUrl, hostSessionId);
				String valid = req.getHeader("X-IIT-TOTP-Check");
				Log.d(Config.TAG, "GA: " + valid);
				return "true".equals(valid);
			} catch (IOException ex) {
				Log.w(Config.TAG, ex);
			} finally {
				if (req != null) {
					req.close();
					req = null;
				}
			}

			return false;
		}

		public boolean isGoogleAuthRequired() {
			return needGoogleAuth;
		}

		/**
		 * Posts the credentials and the LoginTimes counter to loginUrl, following redirects;
		 * X-IIT-Return n gives retCode 1000+n, e.g. 1 gives 1001 ERR_LOGIN_FAILED. On success the
		 * X-IIT-data command line becomes loginParameters with PASSWORD added, its URL entry
		 * becomes baseUrl, and mainframe.php and rcmsg.php are requested once each on the new host
		 * session with their responses discarded.
		 */
		public boolean doLogin(String userName, String password, CancelCmd cmd) {
			if (loginUrl == null) {
				return false;
			}

			List<BasicNameValuePair> nameValuePairs = makeParamList("ssl", "1", "UserName", userName, "PassWord", password, "LoginTimes", String.valueOf(loginTimes), "isAppReq", "yes");

			String data = null;
			String location = null;
			HttpReq req = null;
			retCode = HttpReq.ERR_UNKNOWN_ERROR;

			try {
				req = new HttpReq(loginUrl, nameValuePairs, 120000, cmd);
				location = req.getLocation().toASCIIString();
				retCode = getIntHeader(req, "X-IIT-Return", -1);
				if (retCode > 0) {
					retCode += 1000;
				}
				loginTimes = getIntHeader(req, "X-IIT-LoginTimes", 0);
				loginTimesTime = System.currentTimeMillis();
				data = req.getHeader("X-IIT-data");
				req.getHeader("X-Username");
				needGoogleAuth = getIntHeader(req, "X-IIT-GoogleAuthRequired", -1) == 1;
			} catch (HttpReqException ex) {
				retCode = ex.getErrorCode();
			} catch (IOException e) {
				Log.w(Config.TAG, e);
			} finally {
				// The host session is replaced only when the response carried a PHPSESSID cookie;
				// otherwise the shared session is cleared and hostSessionId keeps its previous
				// value.
				if (req != null) {
					req.saveSessionId();

						if (HttpReq.getSavedSessionId() != null)
						{
							 hostSessionId = HttpReq.getSavedSessionId();
						}
					req.close();
					req = null;
				}
			}
			
			// Without a header result, a redirect to login.php with e=2, 3 or 4 outside cse mode
			// means the host must be woken first and gives ERR_PHP_USE_WAKEUP.
			if (retCode == HttpReq.ERR_UNKNOWN_ERROR && location != null) {
				try {
					Uri uri = Uri.parse(location);
					String errors = uri.getQueryParameter("e");
					String lastPathSegment = uri.getLastPathSegment();
					if (!cseMode && errors != null && ("login.php".equals(lastPathSegment))) {
						int error = -1;
						try {
							error = Integer.parseInt(errors);
						} catch(NumberFormatException e) {}
						if (error == 2 || error == 3 || error == 4) {
							retCode = ERR_PHP_USE_WAKEUP;
						}
					}
				} catch(UnsupportedOperationException e) {}
			}
			if(cmd != null && cmd.isCancelled()) return false;
			if (retCode == HttpReq.ERR_OK && data != null) {
				loginParameters = parseCmdLine(data);
				setUserPassword(password);
				baseUrl = loginParameters.get("URL");

				if(cmd != null && cmd.isCancelled()) return false;
				String url = null;
				try {
					URL base = new URL(baseUrl);
					URL mainframeURL = new URL(base, "../html/");
					url = mainframeURL.toExternalForm() + "mainframe.php?from=login&mf=d";
				} catch (MalformedURLException e) {
					Log.w(Config.TAG, e);
					// A malformed base URL still counts as a successful login; only the follow-up
					// requests are skipped.
					return true;
				}

				req = null;
				try {
					req = new HttpReq(url, cmd);
				} catch (IOException ex) {
					Log.w(Config.TAG, ex);
				} finally {
					if (req != null) {
						req.close();
						req = null;
					}
				}

				if(cmd != null && cmd.isCancelled()) return false;
				
				req = null;
				try {
					URL base = new URL(baseUrl);
					URL mainframeURL = new URL(base, "../html/");
					url = mainframeURL.toExternalForm() + "rcmsg.php";
				} catch (MalformedURLException e) {
					Log.w(Config.TAG, e);
					return true;
				}

				try {
					req = new HttpReq(url, cmd);
				} catch (IOException ex) {
					Log.w(Config.TAG, ex);
				} finally {
					if (req != null) {
						req.close();
						req = null;
					}
				}
				
				if(cmd != null && cmd.isCancelled()) return false;
			
				// The counter restarts after a successful login.
				loginTimes = 0;
				
				return true;
			}
			return false;

		}

		/**
		 * Resets the per-attempt fields, keeping locatorUrl and the session cookies. With a proxy
		 * configured it also drops the shared proxy context and shuts down the shared clients, so
		 * the next request rereads the proxy settings; WebLogin.ctx must be set.
		 */
		private void init() {
			loginUrl = null;
			wakeupUrl = null;
			computerName = null;
			loginParameters = null;
			wakeupPassword = null;
			isWakeupEnabled = false;
			retCode = HttpReq.ERR_UNKNOWN_ERROR;
			
            SharedPreferences proxySettings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file",  Context.MODE_PRIVATE);
			final int proxyStatus = proxySettings.getInt("proxy_status", 0);
			if (proxyStatus == 1 || proxyStatus == 2)
			{
            if (HttpReq.localContext != null)
            {
            	 HttpReq.localContext = null;
            }
			
			if (HttpReq.httpNonRedirectClient != null)
			{
				 HttpReq.httpNonRedirectClient.getConnectionManager().shutdown();
				HttpReq.httpNonRedirectClient = null;
			}

			if (HttpReq.httpRedirectClient != null)
            	{
				 HttpReq.httpRedirectClient.getConnectionManager().shutdown();
                 HttpReq.httpRedirectClient = null;
				}
			}
		}

        /**
         * Appends pairs from alternating name and value arguments, skipping a pair whose value is
         * null and ignoring an odd last name; e.g. ("a","1","b",null,"c") adds only a=1. An empty
         * string value is kept.
         */
        private List<BasicNameValuePair> addToParamList(List<BasicNameValuePair> params, String... nameValuePairs)
        {
			for (int i = 0; i < nameValuePairs.length - 1; i += 2) {
				String name = nameValuePairs[i];
				String value = nameValuePairs[i + 1];
				if (value != null) {
					params.add(new BasicNameValuePair(name, value));
				}
			}

			return params;
		}

        private List<BasicNameValuePair> makeParamList(String... nameValuePairs) {
			return addToParamList(new ArrayList<BasicNameValuePair>(), nameValuePairs);
		}

		private void setUserPassword(String password) {
			if (loginParameters != null) {
				loginParameters.put("PASSWORD", password);
			}
		}

		/**
		 * Null until a successful doLogin has parsed loginParameters.
		 */
		public ConnectionInfo getConnectionInfo() {

			if (loginParameters != null)
			{
                return ConnectionInfo.createFromMap(loginParameters);

			}

			return null;
		}

		private static int getIntHeader(HttpReq req, String name, int defValue) {
			String value = req.getHeader(name);
			if (value == null) {
				return defValue;
			}
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				return defValue;
			}
		}		

		/**
		 * Parses the host's command line into a map from option names, upper-cased when given with
		 * a leading '-', to values, with quotes grouping words. For -url "a b" -port 80: -url
		 * gives name URL, the piece "a opens a quoted value so the delimiter switches to '"', the
		 * next piece b completes a b, and PORT=80 follows. A name with no value at the end is
		 * dropped.
		 */
		private static Map<String, String> parseCmdLine(String cmd)
		{
			Map<String, String> params = new HashMap<String, String>();

			String name = null;
			StringBuffer sb = null;

			int idx = -1;
			char delim = ' ';
			do
			{
				int idx0 = idx + 1;
				idx = cmd.indexOf(delim, idx0);
				String value = idx == -1 ? cmd.substring(idx0) : cmd.substring(idx0, idx);
				// Runs of spaces give empty pieces, which are skipped; in a do-while, continue
				// still checks idx, so the loop ends after the last piece.
				if (value.length() == 0 && delim == ' ')
				{
					continue;
				}

				if (name == null)
				{
					if (value.length() > 0)
					{
						if (value.charAt(0) == '-')
						{
							name = value.substring(1).toUpperCase();
						} else
						{
							name = value;
						}
					}
					continue;
				}

				if (delim == ' ')
				{
					if (value.length() == 0)
					{
						value = null;
					} else if (value.charAt(0) == '"' || value.charAt(0) == '\'')
					{
						// A single quoted word such as 'x' is unwrapped at once.
						if (value.charAt(value.length() - 1) == value.charAt(0))
						{
							value = value.substring(1, value.length() - 1);
						} else
						{
							// quoted value continues up to the matching quote
							sb = new StringBuffer(value.substring(1));
							sb.append(delim);
							delim = value.charAt(0);
						}
					}
				} else
				{
					sb.append(value);
					value = sb.toString();
					delim = ' ';
				}

				// A value is stored only once it is complete; while a quoted value is open the
				// name waits.
				if (value != null && delim == ' ')
				{
					params.put(name, value);
					name = null;
				}
			} while (idx != -1);

			return params;
		}

	/**
	 * Snapshot of the sessions and URLs for saved instance state; null when there is no session
	 * and no base URL to restore.
	 */
	public Parcelable getAccountState() {
		if (serverSessionId == null && hostSessionId == null && baseUrl == null) {
			return null;
		}
		return new AccountState(locatorUrl, serverSessionId, hostSessionId, baseUrl);
	}

	/**
	 * Rebuilds a WebLogin from getAccountState's snapshot, and anything else yields a fresh
	 * instance; the static baseUrl is overwritten, which affects every instance.
	 */
	public static WebLogin createFromAccountState(Activity ctx, Parcelable p) {
		if (p == null || !(p instanceof AccountState)) {
			return new WebLogin(ctx);
		}
		AccountState as = (AccountState) p;
		WebLogin streamer = new WebLogin(ctx);
        streamer.locatorUrl = as.locatorUrl;
		streamer.serverSessionId = as.sessionId;
		streamer.hostSessionId = as.hostSessionId;
		baseUrl = as.baseUrl;
		return streamer;
	}

	/**
	 * Parcel form of the session state; writeToParcel and readFromParcel must keep the same order:
	 * locator URL, server cookie, host cookie, base URL.
	 */
	private static class AccountState implements Parcelable {
	String locatorUrl;
	public HttpReq.SavedCookie sessionId;
    public HttpReq.SavedCookie hostSessionId;
    public String baseUrl;

	public AccountState(String locatorUrl, Cookie sessionId, Cookie hostSessionId, String baseUrl) {
		this.locatorUrl = locatorUrl;
		this.sessionId = HttpReq.SavedCookie.getSavedCookie(sessionId);
		this.hostSessionId = HttpReq.SavedCookie.getSavedCookie(hostSessionId);
		this.baseUrl = baseUrl;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(locatorUrl);
		dest.writeParcelable(sessionId, flags);
		dest.writeParcelable(hostSessionId, flags);
		dest.writeString(baseUrl);
	}

		@Override
		public int describeContents() {
			return 0;
		}
		
		public static final Parcelable.Creator<AccountState> CREATOR = new Parcelable.Creator<AccountState>()
		{
			@Override
			public AccountState[] newArray(int size) {
				return new AccountState[size];
			}

			@Override
			public AccountState createFromParcel(Parcel source) {
				AccountState as = new AccountState();
				as.readFromParcel(source);
				return as;
			}
		};

		private void readFromParcel(Parcel source) {
			locatorUrl = source.readString();
			// The class loader is passed so the SavedCookie creator can be found while reading.
			sessionId = (HttpReq.SavedCookie) source.readParcelable(getClass().getClassLoader());
			hostSessionId = (HttpReq.SavedCookie) source.readParcelable(getClass().getClassLoader());
			baseUrl = source.readString();
		}

		@Override
	    public String toString() 
	    {
	      return "[url="+locatorUrl+" serverSessId="+sessionId+" hostSessId="+hostSessionId+" baseUrl="+baseUrl+"]";
	    }


		private AccountState() { }
	}
	}
}
