/*
 * TextView that keeps its displayed text across a state save and restore. It does this by wrapping
 * the superclass state, together with the text as a plain string, in SavedState. Styling spans are
 * not kept, because only toString() is stored.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

class SaveableTextView extends TextView {
	
	public SaveableTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public SaveableTextView(Context context) {
		super(context);
	}
	
	@Override 
	public Parcelable onSaveInstanceState() {
		Parcelable state = super.onSaveInstanceState();
		SavedState savedState = new SavedState(state);
		savedState.text = getText().toString();
		return savedState;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// States not produced by this class's onSaveInstanceState go straight to TextView
		// unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState savedState = (SavedState) state;
		// The superclass state is restored first, and then setText replaces whatever text it
		// restored.
		super.onRestoreInstanceState(savedState.getSuperState());
		setText(savedState.text);
	}
	
	static class SavedState extends BaseSavedState {
		String text;
		
		SavedState(Parcelable superState) {
			super(superState);
		}
		
		private SavedState(Parcel in) {
			// Reads in the same order that writeToParcel writes: first the base state, then the
			// text.
			super(in);
			text = in.readString();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(text);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
	}
}
