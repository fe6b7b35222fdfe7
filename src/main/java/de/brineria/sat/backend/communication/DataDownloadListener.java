package de.brineria.sat.backend.communication;

/**
 * Implemented by activities using the {@link DownloadDataTaskFragment}
 *
 * Defines all functions called by {@link DownloadDataTask} on progress.
 */
public interface DataDownloadListener
{
	void startProgressDialog();
	void stopProgressDialog();
	void showDownloadError();
}
