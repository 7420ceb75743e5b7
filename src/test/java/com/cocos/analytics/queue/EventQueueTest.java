/*
 * Tests the analytics EventQueue against EventDatabase and a local HTTP collector: nothing happens
 * before CAAgent.init, stored events survive a down collector and leave once uploaded, and
 * heartbeats and destroy write to the database. Each test drives uploads by hand through
 * checkAndUploadLog and waits on uploadFuture.
 */
package com.cocos.analytics.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.event.Event;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Collector;

/**
 * NAME_ASCENDING with the a_/b_/c_ prefixes makes a_ run before the later tests call CAAgent.init,
 * since init and stored records can outlast a test.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventQueueTest {

    /** A collector's URL where nothing listens any more. */
    private static String downCollector() throws Exception {
        // Binding port 0 and stopping at once leaves a known port with no listener, so uploads to
        // it fail.
        HttpServer server = Collector.start(0);
        server.stop(0);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
    }

    private static void upload(EventQueue queue) throws Exception {
        Thread.sleep(300);
        EventQueue.checkAndUploadLog(queue);
        // uploadFuture stays null when no upload was started; get blocks until a started one ends
        // and rethrows its failure.
        if (queue.uploadFuture != null) {
            queue.uploadFuture.get();
        }
    }

    @Test
    public void a_nothingIsWrittenOrSentBeforeInit() throws Exception {
        EventQueue queue = new EventQueue();
        queue.addEvent(new Event("early"));
        upload(queue);
        queue.destroy();
        assertFalse(CAAgent.isInited());
        assertFalse(EventDatabase.isOpen());
        assertEquals(null, queue.uploadFuture);
    }

    @Test
    public void b_eventsAreStoredKeptWhileCollectorIsDownThenUploadedAndRemoved() throws Exception {
        CAAgent.init(RuntimeEnvironment.getApplication(), downCollector());
        EventQueue queue = new EventQueue();
        queue.addEvent(new Event("login"));
        queue.addEvent(new Event("level_up"));
        upload(queue);
        // Both events stay stored because the upload to the dead port failed.
        assertEquals(2, EventDatabase.getRecordCount());

        HttpServer collector = Collector.start(0);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // Re-initialising points the same queue at the live collector; the records stored
            // earlier are what it sends.
            CAAgent.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + collector.getAddress().getPort() + "/collect");
            upload(queue);
        } finally {
            System.setOut(stdout);
            collector.stop(0);
        }
        assertEquals(0, EventDatabase.getRecordCount());
        // (?s) lets .* cross newlines; login must come before level_up, so the upload keeps
        // insertion order.
        assertTrue(out.toString(), out.toString().matches("(?s)collector got \\[.*\"name\":\"login\".*\"name\":\"level_up\".*\\]\n"));
    }

    @Test
    public void c_heartbeatWhileStartedAndDestroyWritesWhatIsInMemory() throws Exception {
        CAAgent.init(RuntimeEnvironment.getApplication(), downCollector());
        EventQueue queue = new EventQueue();
        // Records from the earlier test may remain, so counts are taken relative to this one.
        long before = EventDatabase.getRecordCount();
        queue.startHeartbeat();
        new HeartbeatTask(queue).run();
        upload(queue);
        List<EventDatabase.Record> records = EventDatabase.readRecords(100);
        assertEquals(before + 1, records.size());
        assertTrue(new String(records.get(records.size() - 1).data, StandardCharsets.UTF_8).contains("\"name\":\"heartbeat\""));
        queue.stopHeartbeat();
        // Once stopped, the same task writes nothing, and the count stays at before + 1.
        new HeartbeatTask(queue).run();
        upload(queue);
        assertEquals(before + 1, EventDatabase.getRecordCount());

        synchronized (EventDatabase.class) {
            // the scheduler's own flush waits on this lock: only destroy can write the event now
            queue.addEvent(new Event("quit"));
            queue.destroy();
            // The count rises while this thread still holds the lock, so the write came from
            // destroy on this thread.
            assertEquals(before + 2, EventDatabase.getRecordCount());
        }
    }
}
