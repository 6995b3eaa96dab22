// Stand-in for Android's download service, a host service that Robolectric does not play: a shadow of
// DownloadManager that downloads each request's URI into its destination on its own thread (HTTP by the JDK) and
// answers queries as Android does: total -1 until known; status pending, running, then successful or failed.
package standin;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

@Implements(DownloadManager.class)
public class DownloadService {
    private static final int STATUS = 0, SO_FAR = 1, TOTAL = 2;
    private static final Map<Long, AtomicLongArray> downloads = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
        long id = lastId.incrementAndGet();
        AtomicLongArray d = new AtomicLongArray(new long[] {DownloadManager.STATUS_PENDING, 0, -1});
        downloads.put(id, d);
        Uri uri = r.getUri();
        File destination = new File(r.getDestination().getPath());
        new Thread(() -> download(uri, destination, d)).start();
        return id;
    }

    private static void download(Uri uri, File destination, AtomicLongArray d) {
        try {
            URLConnection connection = new URL(uri.toString()).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                d.set(TOTAL, connection.getContentLengthLong());
                d.set(STATUS, DownloadManager.STATUS_RUNNING);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    d.addAndGet(SO_FAR, n);
                }
            }
            d.set(TOTAL, d.get(SO_FAR));
            d.set(STATUS, DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            d.set(STATUS, DownloadManager.STATUS_FAILED);
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        ShadowDownloadManager.ShadowQuery q = Shadow.extract(query);
        // The cursor has only these four columns, so COLUMN_REASON or COLUMN_LOCAL_URI give index
        // -1; only the id filter is applied, so a query without ids gets no rows, where the real
        // DownloadManager returns every download.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        for (long id : q.getIds()) {
            AtomicLongArray d = downloads.get(id);
            if (d != null) {
                cursor.addRow(new Object[] {id, d.get(STATUS), d.get(SO_FAR), d.get(TOTAL)});
            }
        }
        return cursor;
    }
}
