/*
 * Holds one computer's catalog entry (nickname, url, groups, certificate id, online and wake-up
 * flags) together with list UI state: selection, last known row bounds and the row view it
 * inflated. parseXml turns catalog XML into an array of states through a SAX walk that reports
 * each closed element with its slash path, text and collected attributes. The anonymous handler
 * fills one new state per /catalog/computer element and keeps it only when that element has an id
 * attribute. getView binds the state to a BoundsChangeRelativeLayout row, sizes parts by device
 * class and orientation, and forwards the row's bounds changes to the registered listener while
 * selected. With Config.domobile set, url and certificate read as null, setUrl is ignored and
 * parseXml returns null.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ComputerState {
    public interface BoundsChangedListener {
        void onBoundsChanged(Rect bounds);
    }

	/**
	 * Shared by all instances; getNextId is synchronized so concurrent callers get distinct
	 * values, the first being 1.
	 */
	private static int nextId = 0;

	private ComputerState() {
		id = getNextId();
	}
	
	public String toString() {
		// Example output: 'PC1' online (can wake-up) id=3.
		return "'"+nickname+"' "+(online ? "online" : "offline")+(canWakeup ? " (can wake-up)" : "")+" id="+getId();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof ComputerState) {
			ComputerState state = (ComputerState)obj;
			// Equality rests on the certificate alone, which parseXml fills from the computer
			// element's id attribute.
			return certificate.equals(state.certificate);
		}
		return false;
	}
	
	private static synchronized int getNextId() {
		return ++nextId;
	}
	
	public int getId() {
		return id;
	}
	
	public void setSelected(boolean selected) {
		if (this.selected != selected) {
			// Each real change of selection takes a fresh id, so the adapter's getItemId reports a
			// different id for the row before and after.
			id = getNextId();
			this.selected = selected;
		}
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	private boolean selected = false;
	private int id;
	private String nickname;
	private String url;
	private String[] groups;
	private String certificate;
	private boolean online;
	private boolean canWakeup;

	public String getNickname() {
		if (nickname == null) return "";
		return nickname;
	}

	public String getUrl() {
		if (Config.domobile) return null;
		return url;
	}

	public String[] getGroups() {
		return groups;
	}
	
	public String getCertificate() {
		if (Config.domobile) return null;
		return certificate;
	}
	
	public boolean isOnline() {
		return online;
	}
	
	public boolean isWakeupAllowed() {
		return canWakeup;
	}
	
	public void setOffline() {
		online = false;
	}
	
	public void setUrl(String url) {
		if (Config.domobile) return;
		this.url = url;
		// Only a non-blank url marks the computer online; null or whitespace such as "  " leaves
		// the online flag as it was, and nothing here sets it back to false.
		if (url != null && url.trim().length() > 0) {
			online = true;
		}
	}
	
    private Rect bounds;
    
    public Rect getBounds() {
		// Refreshes the cached rectangle from the linked row when there is one; otherwise returns
		// the last cached value, which stays null until a row has reported bounds.
		if (itemView != null && itemView instanceof BoundsChangeRelativeLayout) {
			BoundsChangeRelativeLayout item = (BoundsChangeRelativeLayout)itemView;
			bounds = item.getBounds();
		}
		return bounds;
    }
    
    private View itemView = null;
    
    public void unlinkView() {
    	itemView = null;
    }
    
    public View getItemView() {
    	return itemView;
    }

	public View getView(final int position, final UIScreens ctx, View convertView, ViewGroup parent, final ComputerListAdapter.OnListItemClickListener onListItemClickListener) {
		// A new row is inflated only when no BoundsChangeRelativeLayout can be reused; only then
		// is it tagged with this state and linked as itemView.
		if (convertView == null || !(convertView instanceof BoundsChangeRelativeLayout)) {
        	LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = li.inflate(R.layout.computer_list_row_long, null);
        	convertView.setTag(this);
        	itemView = convertView;
        }
        
        TextView nickNameView = (TextView) convertView.findViewById(R.id.nickname);
        nickNameView.setText(this.nickname);
        // A row is enabled when the computer is online or can be woken up.
        nickNameView.setEnabled(isOnline() ||  isWakeupAllowed());
        convertView.setEnabled(isOnline()  ||  isWakeupAllowed());

        View loginInfo = convertView.findViewById(R.id.login_info);
        loginInfo.setFocusable(false);
		loginInfo.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Taps on a selected row are ignored, so the click listener does not fire again
		    	// while a request is pending.
		    	if(selected){
		    		return;
		    	}
		        if (onListItemClickListener != null) {
		        	onListItemClickListener.onItemClick(position, ComputerState.this, v);
		        }
		    }
		});

       	//online/offline
        ViewAnimator onlineStatusAnimator = (ViewAnimator)convertView.findViewById(R.id.online_status);
        ImageView onlineView = (ImageView) convertView.findViewById(R.id.online);
        ImageView offlineView = (ImageView) convertView.findViewById(R.id.offline);
        RelativeLayout progressRelLayout = (RelativeLayout) convertView.findViewById(R.id.progress);
        TextView progressView = (TextView) convertView.findViewById(R.id.status_textview);
		RelativeLayout wakeupLayOut = (RelativeLayout)convertView.findViewById(R.id.wakeup);

        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.row_progress);
        // Shown by default and hidden for online computers and for offline ones without wake-up,
        // so it stays visible only for offline computers that allow wake-up.
        wakeupLayOut.setVisibility(View.VISIBLE);

        // The progress area is visible only for the selected row.
        if (this.selected) {
            progressRelLayout.setVisibility(View.VISIBLE);
		}
        else {
            progressRelLayout.setVisibility(View.INVISIBLE);
        }

        if (this.online) {
        	onlineView.setVisibility(View.VISIBLE);
        	offlineView.setVisibility(View.INVISIBLE);
        	progressView.setText(R.string.row_send_connect);
			wakeupLayOut.setVisibility(View.INVISIBLE);

        }
        else {
        	if(!isWakeupAllowed()){
        		offlineView.setVisibility(View.VISIBLE);
        		onlineView.setVisibility(View.INVISIBLE);
				wakeupLayOut.setVisibility(View.INVISIBLE);
        		progressView.setText("");
        	}
        	else{
        		offlineView.setVisibility(View.VISIBLE);
        		onlineView.setVisibility(View.INVISIBLE);
        		progressView.setText(R.string.row_send_wakeup);
        	}
        }

        onlineStatusAnimator.invalidate();

        ViewGroup.LayoutParams onlineStatusAnimatorLayoutParams = onlineStatusAnimator.getLayoutParams();
        ViewGroup.MarginLayoutParams wakeupButtonLayoutParams = (ViewGroup.MarginLayoutParams) wakeupLayOut.getLayoutParams();
		ViewGroup.LayoutParams progressBarLayoutParams = progressBar.getLayoutParams();
        ViewGroup.MarginLayoutParams progressRelLayoutParams = (ViewGroup.MarginLayoutParams) progressRelLayout.getLayoutParams();

        boolean orientationPortrait = ctx.isOrientationPortrait();

        // Widths and margins are raw pixel values. E.g. on a phone with desktopWidth 1200 the
        // status animator gets 600 - 100 = 500; on a small tablet in portrait the wake-up margin
        // is 600 / 3 = 200.
        if (UIScreens.isTablet) {
            if(orientationPortrait) {
                if (UIScreens.isSmallTablet) {
                    progressRelLayoutParams.leftMargin=10;
                    wakeupButtonLayoutParams.leftMargin = (UIScreens.desktopWidth / 2) / 3;
                    progressBarLayoutParams.width = 50;
                    onlineStatusAnimatorLayoutParams.width = (UIScreens.desktopWidth / 2);
                }
                else {
                    progressRelLayoutParams.leftMargin=0;
                    wakeupButtonLayoutParams.leftMargin = 0;
                    progressBarLayoutParams.width = 30;
                    onlineStatusAnimatorLayoutParams.width = (UIScreens.desktopWidth / 2);
                }
            } else {
                if(UIScreens.isSmallTablet) {
                    progressBarLayoutParams.width = 90;
                    progressRelLayoutParams.leftMargin=10;
                    wakeupButtonLayoutParams.leftMargin = 30;
                    onlineStatusAnimatorLayoutParams.width = (UIScreens.desktopWidth / 2);
                } else {
                    progressBarLayoutParams.width = 119;
                    progressRelLayoutParams.leftMargin=10;
                    wakeupButtonLayoutParams.leftMargin = 30;
                    onlineStatusAnimatorLayoutParams.width = (UIScreens.desktopWidth / 2);
                }
            }
        }
        else {
            progressBarLayoutParams.width = 60;
            progressRelLayoutParams.leftMargin=10;
            onlineStatusAnimatorLayoutParams.width = ((UIScreens.desktopWidth / 2) - (UIScreens.desktopWidth / 12));
        }

		onlineStatusAnimator.setLayoutParams(onlineStatusAnimatorLayoutParams);
        progressRelLayout.setLayoutParams(progressRelLayoutParams);
		progressBar.setLayoutParams(progressBarLayoutParams);

        final BoundsChangeRelativeLayout item = (BoundsChangeRelativeLayout)convertView;
        // Replaced on every bind, so the row reports to the state that bound it last; the cache is
        // always updated but the listener is called only while selected.
        item.setOnBoundsChangedListener(new BoundsChangeRelativeLayout.OnBoundsChangedListener() {
        	@Override
        	public void onBoundsChanged(Rect rect) {
        		bounds = rect;
        		if (boundsChangedListener != null && selected) {
        			boundsChangedListener.onBoundsChanged(bounds);
        		}
        	}
		});
        
        return convertView;
    }

    private BoundsChangedListener boundsChangedListener = null;

	void setBoundsChangedListener(BoundsChangedListener boundsChangedListener_) {
		boundsChangedListener = boundsChangedListener_;
	}
    
    public interface XMLElementHandler {
    	public void onElement(String path, String value, Map<String, String> attrs);
    }
    
	
	/**
	 * Reads the bundled asset test.xml; an IOException is logged and gives null, and the stream is
	 * closed in every case.
	 */
	public static ComputerState[] parseTestXml(Context context) {
		AssetManager manager = context.getAssets();
		InputStream inputStream = null;
		try {
			inputStream = manager.open("test.xml");
			return parseXml(inputStream);
		}
		catch (IOException x) {
			Log.w(Config.TAG, x);
		}
		finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                }
            }
		}
		return null;
	}
	
    public static ComputerState[] parseXml(InputStream inputStream) {
		if (Config.domobile) return null;
		final ArrayList<ComputerState> items = new ArrayList<ComputerState>();
		parseXml(inputStream, new XMLElementHandler() {
    		// Created lazily by the first closed element of a record and reset once
    		// /catalog/computer closes; groups collects each group child until then.
    		private ComputerState newItem = null;
    		private List<String> groups = new ArrayList<String>();
			@Override
			public void onElement(String path, String value, Map<String, String> attrs) {
				if (newItem == null) {
					newItem = new ComputerState();
				}
				if (path.equals("/catalog/computer/nickName")) {
					value = value.trim();
					newItem.nickname = value;
				}
				else if (path.equals("/catalog/computer/url")) {
					value = value.trim();
					newItem.url = value;
				}
				else if (path.equals("/catalog/computer/status")) {
					value = value.trim();
					// Only "Online" (any case) counts as online; the other listed statuses count
					// as offline and any unknown value is logged but also treated as offline.
					newItem.online = "Online".equalsIgnoreCase(value);
					if (!"Online".equalsIgnoreCase(value)  &&
						!"Offline".equalsIgnoreCase(value) &&
						!"NotActivated".equalsIgnoreCase(value) &&
						!"Inaccessible".equalsIgnoreCase(value) &&
						!"Suspended".equalsIgnoreCase(value))
					{
						Log.d(Config.TAG, "Unexpected 'status' value: '"+value+"'");
					}
				}
				else if (path.equals("/catalog/computer/wol")) {
					value = value.trim();
					newItem.canWakeup = "yes".equalsIgnoreCase(value);
					if (!"yes".equalsIgnoreCase(value) && !"no".equalsIgnoreCase(value)) {
						Log.d(Config.TAG, "Unexpected 'wol' value: '"+value+"'");
					}
				}
				else if (path.equals("/catalog/computer/group")) {
					value = value.trim();
					groups.add(value);
				}
				else if (path.equals("/catalog/computer")) {
					// Attributes are keyed by element path plus "/@" and the name; a record
					// without an id is dropped and its collected groups are discarded.
					String id = attrs.get("/catalog/computer/@id");
					if (id != null) {
						newItem.certificate = id;
						if (newItem.nickname == null) {
							newItem.nickname = "<No Nickname>";
						}
						// groups stays null for a computer with no group children.
						if (groups.size() > 0) {
							String[] g = new String[groups.size()];
							groups.toArray(g);
							groups.clear();
							newItem.groups = g;
						}
						items.add(newItem);
					}
					else {
						Log.d(Config.TAG, "Invalid element: no 'id'");
						groups.clear();
					}
					newItem = null;
				}
			}
		});
		ComputerState[] itemArray = new ComputerState[items.size()];
		items.toArray(itemArray);
		return itemArray;
    }
    
    /**
     * Errors of any kind are caught and logged, so parseXml returns whatever records were
     * completed before the failure.
     */
    private static void parseXml(InputStream inputStream, final XMLElementHandler handler) {
    	SAXParserFactory fac = SAXParserFactory.newInstance();
    	fac.setNamespaceAware(true);
		try {
			SAXParser parser = fac.newSAXParser();
			parser.parse(inputStream, new DefaultHandler() {
				// Stack of open element names as a slash path, e.g. "/catalog/computer/url" while
				// a url element is open.
				private StringBuffer path = new StringBuffer();
				private StringBuffer charString = new StringBuffer();
				private Map<String, String> attrs = new HashMap<String, String>();
				
				// external entities and DTDs are never loaded
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
						throws IOException, SAXException {
					return new InputSource(new StringReader(""));
				}
				
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					// Text may arrive in several chunks, so it is appended until the element ends.
					charString.append(ch, start, length);
				}
				
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {
					path.append('/');
					path.append(localName);
					// Text is cleared at every start and end tag, so a parent's value is only the
					// text after its last child: <computer>a<url>x</url>b</computer> gives
					// computer the value "b".
					charString.delete(0, charString.length());
					int len = attributes.getLength();
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							String name = attributes.getLocalName(i);
							String value = attributes.getValue(i);
							attrs.put(path+"/@"+name, value);
						}
					}
				}
				
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					// The handler sees the attributes of this element and of every still-open
					// ancestor.
					handler.onElement(path.toString(), charString.toString(), attrs);
					// Keys are copied into an array before removal so the map is not changed while
					// its key set is iterated; only keys whose path part equals the closing
					// element's path are removed.
					Set<String> keys = attrs.keySet();
					if (keys.size() > 0) {
						String[] a = new String[keys.size()];
						keys.toArray(a);
						for (String key : a) {
							int ind = key.indexOf("/@");
							if (ind != -1) {
								if (key.substring(0, ind).equals(path.toString())) {
									attrs.remove(key);
								}
							}
						}
					}
					// Pops the last segment: for "/catalog/computer" and "computer" index is 9,
					// charAt(8) is '/', and deleting from 8 leaves "/catalog". A name that doesn't
					// match the path end is logged and the path is left as is.
					int index = path.length() - localName.length();
					if (index <= 0 || path.lastIndexOf(localName) != index || path.charAt(index-1) != '/') {
						Log.d(Config.TAG, "Unexpected end of element: '"+localName+"'");
					}
					else {
					    path.delete(index - 1, path.length());
					}
					charString.delete(0, charString.length());
				}
			});
		}
		catch (Exception x) {
			Log.w(Config.TAG, x);
		}
    }
}
