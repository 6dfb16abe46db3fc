/*
 * An empty subclass of FileProvider that gives the file share provider its own class name.
 */
package com.galvarex.wtd.play;

import androidx.core.content.FileProvider;

public class GalvarexFileShareProvider extends FileProvider
{
}
