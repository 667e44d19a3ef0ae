/*
 * Extends ServiceConnection with adding and removing listeners that are told when the music player
 * service is ready or has been lost.
 */
package jp.co.renbezo.jml.activity;

import android.content.ServiceConnection;

import jp.co.renbezo.jml.service.MusicPlayerService;

public interface MusicServiceConnection extends ServiceConnection {
	public void addListener(MusicServiceListener listener);
	public void removeListener(MusicServiceListener listener);

	public interface MusicServiceListener {
		public void onServiceReady(MusicPlayerService service);
		public void onServiceLost();
	}
}
