/*
 * A single-line EditText whose width is fixed at iSize ems.
 */
package com.dorlatec.iitgo.vstream;

import android.content.Context;
import android.widget.EditText;

class TextField extends EditText
{
  public TextField (int iSize, Context _ctx)
  {
    super (_ctx);
    setLines (1);
    setMinEms (iSize);
    setMaxEms (iSize);    
  }
}
