/*
 * Drives the dialog-based proxy credentials provider against the basic squid proxy, with no user
 * at the keyboard. The test finds the dialog by polling the open windows, then reads its fields
 * and clicks its buttons on the event thread. One test runs three cases in order: abort() from
 * another thread, filling in the realm's user and password, and two concurrent callers that must
 * be served one dialog at a time. The provider is set globally on EndpointCaller, and forget
 * clears cached credentials first so the first tunnel has to ask.
 */
package com.dormelio.net;

import static com.dormelio.net.ProxyTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Runs on the display .ci/run starts with Xvfb; skipped where there is none. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DlgProxyAuthDataProviderTest {
    /**
     * Polls every 50 ms with no deadline of its own; the class-level 60 s timeout, run on a
     * separate thread, ends the wait if no dialog appears. It returns the first showing JDialog in
     * Window.getWindows order.
     */
    private static JDialog showingDialog() throws InterruptedException {
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first search that appends matches to found in component order and returns that same
     * list, so callers pass a fresh one; the test relies on this order to get the realm, user and
     * password fields as indexes 0, 1 and 2.
     */
    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    private static void press(JDialog dialog, String key) throws Exception {
        // Runs on the event thread and waits, so the click's action has run when press returns;
        // every button whose text equals the look and feel's label for key is clicked.
        SwingUtilities.invokeAndWait(() -> {
            for (AbstractButton b : find(dialog, AbstractButton.class, new ArrayList<>())) {
                if (b.getText().equals(UIManager.getString(key))) {
                    b.doClick();
                }
            }
        });
    }

    @Test
    void dialogAsksForTheRealmsCredentials() throws Exception {
        // A dialog cannot be shown without a display, so the test is skipped rather than failed.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        int proxy = squidPort("basic");
        forget(BASIC_REALM, BASIC_USER, BASIC_PASS);
        DlgProxyAuthDataProvider provider = new DlgProxyAuthDataProvider(null);
        EndpointCaller.setProxyAuthDataSource(provider);
        int port = freePort();
        EndpointListener listener = new EndpointListener("Direct", port);
        try {
            // abort() from another thread closes the dialog that is up; the tunnel is cancelled.
            FutureTask<Endpoint> aborted = start(() ->
                    EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", proxy, "https"));
            // The tunnel blocks in the provider until the dialog answers, which is why it runs on
            // its own thread via start.
            JDialog first = showingDialog();
            provider.abort();
            ExecutionException ex = assertThrows(ExecutionException.class,
                    () -> aborted.get(20, TimeUnit.SECONDS));
            // The tunnel fails with the cancellation message as the cause of the
            // ExecutionException, and the aborted dialog is gone.
            assertEquals("Proxy authentication was cancelled.", ex.getCause().getMessage());
            assertFalse(first.isShowing());

            // A later tunnel asks again with a new dialog.
            FutureTask<Endpoint> tunnel = start(() ->
                    EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", proxy, "https"));
            JDialog dialog = showingDialog();
            assertEquals("Proxy Authentication", dialog.getTitle());
            List<JTextField> fields = find(dialog, JTextField.class, new ArrayList<>());
            // Realm, user and password fields; the realm is shown but disabled, so the user can't
            // change it.
            assertEquals(3, fields.size());
            assertEquals(BASIC_REALM, fields.get(0).getText());
            assertFalse(fields.get(0).isEnabled());
            // Text is set on the event thread, as Swing requires, before OK is pressed.
            SwingUtilities.invokeAndWait(() -> {
                fields.get(1).setText(BASIC_USER);
                fields.get(2).setText(BASIC_PASS);
            });
            press(dialog, "OptionPane.okButtonText");
            // Returning within 20 s shows the credentials reached squid; the endpoint is closed at
            // once.
            tunnel.get(20, TimeUnit.SECONDS).close();

            // Two callers at once are asked one after the other; Cancel refuses each.
            ProxyAuthData data = new ProxyAuthData("basic", "other");
            // Calls the provider directly, without a tunnel, to test two concurrent requests.
            FutureTask<Boolean> ask = start(() -> provider.getProxyAuthData(data));
            JDialog asking = showingDialog();
            FutureTask<Boolean> next = start(() ->
                    provider.getProxyAuthData(new ProxyAuthData("basic", "next")));
            // Gives the second caller time to open its own dialog; exactly one showing window
            // proves it waits for the first.
            Thread.sleep(500);
            assertEquals(1, Arrays.stream(Window.getWindows()).filter(Window::isShowing).count());
            press(asking, "OptionPane.cancelButtonText");
            assertFalse(ask.get(20, TimeUnit.SECONDS));
            // A cancelled request leaves the data's user unset.
            assertNull(data.getUser());
            // Only once the first dialog is cancelled does the second caller's dialog appear.
            press(showingDialog(), "OptionPane.cancelButtonText");
            assertFalse(next.get(20, TimeUnit.SECONDS));
        } finally {
            listener.close();
        }
    }
}
