package com.galvarex.wtd.play;

import androidx.core.a.b_2;

/**
 * Declares nothing; all behaviour comes from the base class.
 */
public class GalvarexFileShareProvider extends b_2
{
}
