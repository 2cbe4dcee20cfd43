/*
 * Fades a view in or out over 200 ms while turning it about its centre, with the angle moving
 * linearly from fromDegrees to toDegrees as interpolated time goes from 0 to 1. The framework
 * calls initialize first, which records the view size used as the pivot for each frame.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Matrix;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class TurnAnimation extends Animation{
	/**
	 * Values for type; any other value makes the first frame throw.
	 */
	public static final int 
		IN = 0x00000001,
		OUT = 0x00000002;
	
	private int width, height, type;
	private float fromDegrees, toDegrees;	//absolute value
	
	public TurnAnimation(int type, float fromDegrees, float toDegrees){
		this.type = type;
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		setDuration(200);
	}
	
	@Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.width = width;
        this.height = height;
    }
	
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
		if ( type == IN ) // appears
			applyInTransformation(interpolatedTime, t);
		else if ( type == OUT ) // disappears
			applyOutTransformation(interpolatedTime, t);
		else {
			Log.d(Config.TAG, "Undefined type of transformation: " + type);
			throw new RuntimeException("Undefined type of transformation: " + type);
		}
	}
	
	private void applyInTransformation(float interpolatedTime, Transformation t) {
		t.setTransformationType(Transformation.TYPE_BOTH);
		t.setAlpha(interpolatedTime);
		
		Matrix mat = t.getMatrix();
		// The angle at time t is from + (to - from) * t, so 0 to 90 at t = 0.5 gives 45 degrees;
		// the pivot uses integer halves, so a 101-pixel width pivots at 50.
		mat.setRotate(fromDegrees + (toDegrees - fromDegrees)*interpolatedTime, width/2, height/2);
	}
	
	private void applyOutTransformation(float interpolatedTime, Transformation t) {
		t.setTransformationType(Transformation.TYPE_BOTH);
		// Opacity falls from 1 to 0, the mirror of the in case.
		float alpha = 1-interpolatedTime;
		t.setAlpha(alpha);
		
		Matrix mat = t.getMatrix();
		mat.setRotate(fromDegrees + (toDegrees - fromDegrees)*interpolatedTime, width/2, height/2);
	}
}
