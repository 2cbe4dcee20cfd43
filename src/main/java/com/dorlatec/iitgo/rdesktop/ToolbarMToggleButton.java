/*
 * Drives an ImageButton's drawable state from a list of state attribute values chosen by index.
 * setState writes a two-element state array. Its second entry is the new value, and its first is
 * the negated previous value when the state changed, so drawables can tell a transition from a
 * steady state.
 */
package com.dorlatec.iitgo.rdesktop;

import android.widget.ImageButton;

/**
 * Toolbar toggle button with multiple states.
 * Has methods:
 * ---- setState(int state)
 */
class ToolbarMToggleButton {
    private ImageButton btn;
    private int[] stateList;
    private int[] toggleState = new int[2]; // [0] transition state, [1] current state

    protected ToolbarMToggleButton() {
        // do nothing
    }

    public ToolbarMToggleButton(ImageButton button, int[] stateList, int state) {
        init(button, stateList, state);
    }

    protected void init(ImageButton button, int[] stateList, int state) {
        btn = button;
        this.stateList = stateList;
        // init sets both entries to the same value, so the button starts in a steady state.
        int neededState = stateList[state];
        toggleState[0] = neededState;
        toggleState[1] = neededState;
        button.setImageState(toggleState, true);
    }

    public void setState(int newState) {
        // Out-of-range indexes fall back to index 0: setState(5) on a two-entry list selects
        // stateList[0].
        if(newState < 0 || newState >= stateList.length) {
            newState = 0;
        }
        int neededState = stateList[newState];
        int prevState = toggleState[1];
        toggleState[1] = neededState;
        if (neededState != prevState) {
            // Going from attribute A to B gives the array {-A, B}.
            toggleState[0] = -prevState;
            btn.setImageState(toggleState, true);
        } else {
            toggleState[0] = neededState;
            btn.setImageState(toggleState, true);
        }
    }

    protected static String findAttrName(int resId) {
        return "";
    }

    protected static String stateList2String(int[] list) {
        return "";
    }
}
