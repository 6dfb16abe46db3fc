package com.galvarex;

import android.content.Intent;

/**
 * Receives the results that GalvaRexUnityActivity.onActivityResult gets.
 */
public interface ActivityResultListener
{
    void OnActivityResult( int requestCode, int resultCode, Intent data );
}
