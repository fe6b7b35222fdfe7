package de.brineria.sat.backend.communication;

/**
 * Implemented by classes using {@link de.brineria.sat.backend.communication.DownloadImageTask}.
 *
 * Callback when image download has finished.
 */
public interface ImageDownloadListener
{
	//callback to the UI thread
	void updateImage(String imagePath);
}
