package jp.co.renbezo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricSyncViewTest {

    @Test
    public void drawThreadRequestsARenderOnlyWhenTheRenderTimeChanges() throws Exception {
        final AtomicInteger renders = new AtomicInteger();
        final AtomicLong time = new AtomicLong(1000);
        LyricSyncView view = new LyricSyncView(RuntimeEnvironment.getApplication()) {
            @Override
            public void requestRender() {
                renders.incrementAndGet();
            }
        };
        view.setLyricSyncDrawInterface(new RenderTimeSource() {
            @Override
            public long getRenderTime(LyricSyncView v) {
                return time.get();
            }
        });
        view.setLyricSyncData(new byte[] {1, 2, 3}, LyricSyncView.LYRICSYNC_DATA_FORMAT_TYPE_FMEX);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 320, 240); // starts the draw thread
        view.onDrawFrame(null); // hands the data and the first render time to the native side
        try {
            int before = renders.get();
            Thread.sleep(300);
            assertEquals("same render time, no new frame", before, renders.get());

            time.set(2000);
            long end = System.currentTimeMillis() + 3000;
            while (renders.get() == before && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue("a new render time asks for a frame", renders.get() > before);
        } finally {
            view.setLyricSyncDrawInterface(null);
            view.release();
        }
    }
}
