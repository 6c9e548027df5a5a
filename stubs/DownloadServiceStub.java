/*
 * Stand-in for Android's download service, a Robolectric shadow of DownloadManager, registered with
 * @Config(shadows = DownloadServiceStub.class) where it is used. It fetches each request's URI to its
 * destination, marks it successful, sends ACTION_DOWNLOAD_COMPLETE with its id, and answers a query with the
 * local file names of the successful downloads, only those of the ids that it names if it names any.
 */
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.LongStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadServiceStub extends ShadowDownloadManager {
    private final Map<Long, File> done = new ConcurrentSkipListMap<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest r = Shadow.extract(request);
        File file = new File(r.getDestination().getPath());
        file.getParentFile().mkdirs();
        // The file is fetched and the completion broadcast is sent on the caller's thread before
        // enqueue returns, whereas Android's DownloadManager downloads in the background.
        try (InputStream in = new URL(r.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            done.put(id, file);
        } catch (Exception e) {
            r.setStatus(DownloadManager.STATUS_FAILED);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_LOCAL_FILENAME});
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        // Only successful downloads appear here, with three columns and no status filter, unlike
        // Android, which also lists pending and failed ones.
        for (Map.Entry<Long, File> d : done.entrySet()) {
            if (ids != null && LongStream.of(ids).noneMatch(id -> id == d.getKey())) {
                continue;
            }
            c.addRow(new Object[] {d.getKey(), DownloadManager.STATUS_SUCCESSFUL, d.getValue().getAbsolutePath()});
        }
        return c;
    }
}
