package com.dormelio.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Modal dialogs that may be shown from any thread: each is built and shown
 * on the event thread while the calling thread waits for it to close.
 */
public final class ModalDialog
{
    private ModalDialog()
    {
    }

    /**
     * Show a confirmation dialog.
     *
     * @return      The option chosen, as from {@link JOptionPane#showConfirmDialog}.
     */
    public static int showConfirmDialog(Component parent, Object message, String title,
            int optionType, int messageType)
    {
        JOptionPane pane = new JOptionPane(message, messageType, optionType);
        showCustomDialog(parent, pane, title, null, false);
        Object value = pane.getValue();
        return value instanceof Integer ? ((Integer)value).intValue() : JOptionPane.CLOSED_OPTION;
    }

    /**
     * Show an option pane in a dialog; its value tells what was chosen.
     *
     * @param       initialFocus    The component to focus when the dialog opens, or null.
     * @param       resizable       True if the dialog may be resized.
     */
    public static void showCustomDialog(final Component parent, final JOptionPane pane,
            final String title, final Component initialFocus, final boolean resizable)
    {
        if (GraphicsEnvironment.isHeadless())
            return;
        Runnable show = new Runnable()
        {
            public void run()
            {
                JDialog dialog = pane.createDialog(parent, title);
                dialog.setResizable(resizable);
                if (initialFocus != null)
                {
                    dialog.addWindowListener(new WindowAdapter()
                    {
                        public void windowOpened(WindowEvent e)
                        {
                            initialFocus.requestFocusInWindow();
                        }
                    });
                }
                dialog.setVisible(true);
                dialog.dispose();
            }
        };
        if (SwingUtilities.isEventDispatchThread())
        {
            show.run();
            return;
        }
        try
        {
            SwingUtilities.invokeAndWait(show);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e.getCause());
        }
    }
}
