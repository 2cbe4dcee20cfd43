/*
 * Paints the tablet login background and also runs the proxy check that can prompt for proxy
 * credentials. On tablets the constructor decodes the background, logo and text bitmaps and
 * registers a global-layout listener on the main animator. Each layout pass records the visible
 * window size and invalidates the animator's background, so draw() places the images against the
 * new height and width. The inner listener also carries resolveProxyDialog. It asks the default
 * ProxySelector about an HTTP URI, copies an HTTP proxy into system properties, stores host and
 * port in shared preferences and shows a credential dialog; any other result clears the stored
 * preferences. Flags on UIScreens track whether that dialog is showing or credentials were saved.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.dorlatec.iitgo.R;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Drawable whose alpha and color filter calls are ignored; it paints nothing unless UIScreens
 * reports a tablet or small tablet, because the bitmaps and loginScreen are only loaded in that
 * case.
 */
class ScreenBackgroundDrawable extends Drawable {
    /**
     * Floor for the recorded screen height: a visible frame 450 pixels tall is treated as 600, so
     * the bottom image is still anchored at y = 600 - bottomImageHeight.
     */
    private static final int MIN_HEIGHT = 600;

    Bitmap mainBackground;
    Bitmap iitgo_background_text;
    Bitmap iitgo_background_text_portrait;
    Bitmap logo_01;
    Screen loginScreen;
    /**
     * Height of mainBackground, used to pin that bitmap to the bottom edge of the recorded screen
     * height.
     */
    int bottomImageHeight;
    UIScreens ctx;
    Rect bounds = new Rect();
    /**
     * Stays zero until the first onGlobalLayout call, so a draw before layout places images
     * relative to a zero-size screen.
     */
    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Set by resolveProxyDialog: 1 for an HTTP proxy, -1 for no proxy, a direct connection or
     * SOCKS; it keeps its old value if building the URI throws.
     */
    private int proxyStatus;
    /**
     * Created along with the object so getLayoutListener returns the same instance that the
     * constructor registers, which lets callers unregister it or reach its proxy methods.
     */
    private OnGlobalLayoutListenerCustom layoutListener = new OnGlobalLayoutListenerCustom();

    public ScreenBackgroundDrawable(UIScreens ctx) {
        this.ctx = ctx;

        // On phones no bitmap is decoded and no listener is registered, which is why draw()
        // repeats the same tablet check before touching them.
        if (UIScreens.isTablet || UIScreens.isSmallTablet) {
            loginScreen = Screen.findById(ctx, R.id.loginScreen);
            MainAnimator an = ctx.mainAnimator;
            android.util.DisplayMetrics dm = ctx.getResources()
                    .getDisplayMetrics();

            BitmapFactory.Options opt = new BitmapFactory.Options();
            logo_01 = BitmapFactory
                    .decodeResource(ctx.getResources(), R.drawable.logo_01, opt);
            mainBackground = BitmapFactory.decodeResource(ctx.getResources(),
                    R.drawable.android_tablet_background, opt);

            iitgo_background_text = BitmapFactory.decodeResource(
                    ctx.getResources(), R.drawable.iitgo_ipad_background_text, opt);

            iitgo_background_text_portrait = BitmapFactory.decodeResource(
                    ctx.getResources(), R.drawable.iitgo_ipad_background_text_portrait, opt);

            bottomImageHeight = mainBackground.getHeight();
            // Layout callbacks from the animator are what set screenWidth and screenHeight;
            // without this registration the drawable never learns the window size.
            an.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

    }

    public void draw(Canvas canvas) {

        if ((UIScreens.isTablet || UIScreens.isSmallTablet)
                && !UIScreens.hide_background) {
            // getClipBounds fills bounds and returns false for an empty clip, in which case
            // nothing is painted.
            if (canvas.getClipBounds(bounds)) {
                canvas.drawColor(Color.rgb(3, 3, 3));

                // Images are drawn only while the login screen is the animator's current child;
                // other screens get just the solid fill.
                if (ctx.mainAnimator.getDisplayedChild() == loginScreen) {
                    // x is 0 and y is screenHeight - bottomImageHeight, so with the 600-pixel
                    // floor and a 200-pixel-tall image the image's top sits at 400.
                    canvas.drawBitmap(mainBackground, 0,
                            screenHeight - bottomImageHeight, null);

                    if (!Config.domobile) {
                        // Landscape puts the logo near the top-left, offset by an eighth of its
                        // width and a quarter of its height (a 160x80 logo lands at 20, 20), and
                        // adds the text image only on full tablets.
                        if (!UIScreens.isPortrait) {
                            canvas.drawBitmap(logo_01, logo_01.getWidth() / 8,
                                    logo_01.getHeight() / 4, null);
                            if (!UIScreens.isSmallTablet) {
                                // Leaves a quarter of the text image's width as right margin and
                                // half its height as bottom margin: a 400x100 image on a 1280x800
                                // screen is drawn at (780, 650).
                                canvas.drawBitmap(iitgo_background_text,
                                        screenWidth
                                                - (int) (iitgo_background_text
                                                .getWidth() * 1.25),
                                        screenHeight
                                                - (int) (iitgo_background_text
                                                .getHeight() * 1.5), null);
                            }
                        } else {
                            if (!UIScreens.isSmallTablet) {
                                canvas.drawBitmap(logo_01, logo_01.getWidth() / 8,
                                        logo_01.getHeight() / 4, null);
                            }
                            // Portrait text is centred horizontally with its top at mid-height: a
                            // 300-wide image on an 800x1280 screen starts at (250, 640).
                            canvas.drawBitmap(iitgo_background_text_portrait,
                                    screenWidth / 2
                                            - iitgo_background_text_portrait
                                            .getWidth() / 2,
                                    screenHeight / 2, null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // 0 and -1 are the values of PixelFormat.UNKNOWN and PixelFormat.OPAQUE, so the drawable
        // reports itself opaque unless Config.domobile is set.
        return Config.domobile ? 0 : -1;
    }

    /**
     * Exposes the registered listener so other code can call resolveProxyDialog and
     * cleanProxyPrefs on it or remove it from the view tree.
     */
    public OnGlobalLayoutListenerCustom getLayoutListener() {
        return layoutListener;
    }

    /**
     * Besides tracking the window size, this inner class holds the proxy check and its credential
     * dialog, using the outer ctx and proxyStatus.
     */
    class OnGlobalLayoutListenerCustom implements
            ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();

            View contentView = ctx.getWindow().getDecorView();
            // The decor view's visible display frame leaves out areas covered by system windows,
            // so its size is the area the background should fill.
            contentView.getWindowVisibleDisplayFrame(r);

            screenHeight = r.height();
            screenWidth = r.width();

            if (screenHeight < MIN_HEIGHT)
                screenHeight = MIN_HEIGHT;
            // Invalidates the drawable the animator uses as its background so it redraws with the
            // new size.
            ctx.mainAnimator.getBackground().invalidateSelf();
        }


        /**
         * For an HTTP proxy, saves status, host and port in proxy_credentials_file and builds the
         * credential dialog, showing it only when none is showing and no credentials were saved;
         * every other outcome clears the stored preferences.
         */
        public void resolveProxyDialog() {
            //resolve proxy
            Log.v("proxy", "checking for proxy...");
            try {
                URI uri;
                uri = new URI("http://google.com");
                // Only the first proxy in the selector's list is considered.
                Proxy proxy = ProxySelector.getDefault().select(uri).get(0);
                // NO_PROXY is itself of type DIRECT, so this check and the next give the same -1
                // result.
                if (proxy == Proxy.NO_PROXY) {
                    Log.v("proxy", "no proxy used");
                    proxyStatus = -1;
                }
                if (proxy.type() == Proxy.Type.DIRECT) {
                    Log.v("proxy", "no proxy used");
                    proxyStatus = -1;
                }
                if (proxy.type() == Proxy.Type.HTTP) {
                    Log.v("proxy", "using HTTP proxy");
                    // The HTTP proxy's host and port go into both the http and https properties,
                    // which the code below and the dialog title read back.
                    InetSocketAddress addr = (InetSocketAddress) proxy.address();
                    System.setProperty("http.proxyHost", addr.getHostName());
                    System.setProperty("http.proxyPort", "" + addr.getPort());
                    System.setProperty("https.proxyHost", addr.getHostName());
                    System.setProperty("https.proxyPort", "" + addr.getPort());
                    proxyStatus = 1;
                }
                if (proxy.type() == Proxy.Type.SOCKS) {
                    Log.v("proxy", "using SOCKS");
                    proxyStatus = -1;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }


            //show username/password dialog
            if (proxyStatus == 1) {
                Screen.findById(ctx, R.id.loginScreen);
                LayoutInflater factory = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = factory.inflate(R.layout.proxy_auth_dialog, null);
                // Status, host and port are committed before the dialog is built, so they stay
                // stored even if the user cancels.
                final SharedPreferences mPrefs = ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = mPrefs.edit();
                editor.putInt("proxy_status", proxyStatus);

                String sysprop_proxyHost = System.getProperty("http.proxyHost");
                // Falls back to the SOCKS host property when no HTTP host is set.
                if (sysprop_proxyHost == null) {
                    sysprop_proxyHost = System.getProperty("socksProxyHost");
                }
                editor.putString("phost", sysprop_proxyHost);

                int sysprop_proxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));
                // A port of 0 falls back to the SOCKS port property.
                if (sysprop_proxyPort == 0) sysprop_proxyPort = Integer.parseInt(System.getProperty("socksProxyPort"));
                editor.putInt("pport", sysprop_proxyPort);

                editor.commit();

                // The OK runnable stores the typed username and password in the same preferences
                // and installs a default Authenticator that reads the fields. It then raises
                // PROXY_OKPRESS_NOINPUT for an empty username or PROXY_SAVED otherwise.
                UIScreens.proxyDialog = makeProxyAuthenticationDialog(
                        "proxy_dialog",
                        view,
                        new Runnable() {
                            @Override
                            public void run() {
                                EditText username = (EditText) view.findViewById(R.id.proxy_username);
                                EditText password = (EditText) view.findViewById(R.id.proxy_password);

                                Log.v("proxy", "proxy username entered: " + username.getText());

                                editor.putString("pusername", username.getText().toString());
                                editor.putString("ppassword", password.getText().toString());
                                editor.commit();
                                SessionManager.WebLogin.ctx = ctx;
                                // The EditTexts are read each time a password is requested, so the
                                // answer follows their current text. Only the proxy is answered.
                                Authenticator.setDefault(new Authenticator() {
                                    @Override
                                    public PasswordAuthentication getPasswordAuthentication() {
                                        if (getRequestorType() != RequestorType.PROXY) {
                                            return null;
                                        }
                                        return new PasswordAuthentication(
                                                username.getText().toString(),
                                                password.getText().toString().toCharArray());
                                    }
                                });

                                // An empty username makes the dismiss listener reopen the dialog;
                                // a non-empty one marks credentials as saved, which keeps later
                                // checks from showing the dialog again.
                                if(username.getText().toString().isEmpty()) {
                                    UIScreens.PROXY_OKPRESS_NOINPUT = true;
                                } else {
                                    UIScreens.PROXY_SAVED = true;
                                }
                            }
                        }
                        ,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Cancel only logs; the dialog has already been dismissed by the
                                // button handler.
                                Log.v("proxy", "cancel clicked");
                                return;
                            }
                        });


                // Guards against stacking dialogs: PROXY_DIALOG_SHOWING is cleared by the dismiss
                // listener and PROXY_SAVED by cleanProxyPrefs.
                if (!UIScreens.PROXY_DIALOG_SHOWING && !UIScreens.PROXY_SAVED) {
                    UIScreens.PROXY_DIALOG_SHOWING = true;
                    UIScreens.proxyDialog.show();
                    Log.v("proxy", "proxy dialog shown");
                }
            } else {
                cleanProxyPrefs();
            }
        }

        /**
         * clear() empties the whole proxy_credentials_file, including the saved username and
         * password, then PROXY_SAVED is reset and an open credential dialog is closed.
         */
        public void cleanProxyPrefs() {
            SharedPreferences mPrefs = ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove("proxy_status");
            editor.remove("ppassword");
            editor.remove("phost");
            editor.remove("pport");
            editor.clear();
            editor.commit();

            UIScreens.PROXY_SAVED = false;
            Log.v("proxy", "deleted proxy file");

            //cancel dialog if its open
            if (UIScreens.PROXY_DIALOG_SHOWING) {
                // Dismissing also runs the dialog's dismiss listener, which clears
                // PROXY_DIALOG_SHOWING.
                UIScreens.proxyDialog.dismiss();
            }
        }

        /**
         * Builds but does not show a cancelable dialog around the given view; OK and Cancel each
         * dismiss the dialog and then run their runnable.
         */
        final protected Dialog makeProxyAuthenticationDialog(final String dialogLabel, final View view, final Runnable runOK, final Runnable runCancel) {
            final Context context = view.getContext();

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);

            final String dialogOK = context.getResources().getString(R.string.dlg_ok);
            final String dialogCancel = context.getResources().getString(R.string.dlg_cancel);

            // The title shows the HTTP proxy host and port taken from the system properties set in
            // resolveProxyDialog.
            builder.setTitle(System.getProperty("http.proxyHost") + ":" + Integer.parseInt(System.getProperty("http.proxyPort")))
                    .setMessage(R.string.proxy_authentication)
                    .setCancelable(true)
                    .setPositiveButton(dialogOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                            // runOK sets PROXY_OKPRESS_NOINPUT or PROXY_SAVED, which the dismiss
                            // listener checks when deciding whether to reopen the dialog.
                            runOK.run();
                        }

                    })
                    .setNegativeButton(dialogCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                            runCancel.run();
                        }
                    });

            AlertDialog uiduAuthenticationDialog = builder.create();
            // Every way of closing the dialog, including cancel and back, ends here: the showing
            // flag is cleared, and after OK with an empty username the flag is reset and the same
            // dialog is shown again.
            uiduAuthenticationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    UIScreens.PROXY_DIALOG_SHOWING = false;

                    if(UIScreens.PROXY_OKPRESS_NOINPUT) {
                        UIScreens.PROXY_OKPRESS_NOINPUT = false;
                        UIScreens.proxyDialog.show();
                    }
                }
            });

            return uiduAuthenticationDialog;
        }
    }

}
