/*
 * Receives a loaded image file, or a status message about the load.
 */
package org.bratebex.gpi.util.listeners;

import java.io.File;

public interface LoadImageListener 
{
    void updateImageLocation(File file);
    void loadImageMessage(String message);
}
