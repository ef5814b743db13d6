package com.dormelio.net;

import com.dormelio.gui.CPasswordField;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This class is a dialog based ProxyAuthDataProvider, which obtains the
 * authentication data by displaying a small dialog asking the user to
 * authenticate himself or herself.
 *
 */

public class DlgProxyAuthDataProvider implements ProxyAuthDataProvider {
    private I18n i18n = new I18n(this);


    private Component parent = null;

    /**
     * This is one prompt for proxy credentials. aborted may be set by another thread through
     * abort() while the request waits or runs.
     */
    private class Request {
        private volatile JDialog dialog = null;
        private ProxyAuthData data = null;
        private volatile boolean aborted = false;


        public Request(ProxyAuthData data) {
            this.data = data;
        }

        public void abort() {
            aborted = true;
            if (dialog != null) {
                dialog.setVisible(false);
            }
        }


        public boolean isAborted() {
            return (aborted);
        }


        public boolean execute() {
            JTextField realm = new JTextField();
            realm.setEnabled(false);
            realm.setText(data.getRealm());

            JTextField user = new JTextField();
            // Removing the Enter binding stops the field from handling Enter itself.
            user.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

            CPasswordField pass = new CPasswordField();
            pass.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));


            Object[] message = {
                    i18n.getString(StringsProperties.DLGPROXYAUTHDATAPROVIDER_REALMPROMPT),
                    realm,
                    i18n.getString(StringsProperties.DLGPROXYAUTHDATAPROVIDER_USERPROMPT),
                    user,
                    i18n.getString(StringsProperties.DLGPROXYAUTHDATAPROVIDER_PASSPROMPT),
                    pass
            };


            //
            // Show the Dlg
            //
            JOptionPane pane = new JOptionPane(
                    message,
                    JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.OK_CANCEL_OPTION,
                    null,
                    null,
                    null
            );

            // Once the dialog is up and in its modal loop, where hiding it ends the loop, the
            // request holds it so abort() can close it; an abort that came first closes it then.
            pane.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    if (pane.isShowing()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                dialog = (JDialog) SwingUtilities.getWindowAncestor(pane);
                                if (aborted) {
                                    abort();
                                }
                            }
                        });
                    }
                }
            });


            //
            // Abort if necessary
            //
            if (aborted) {
                // A request aborted before display returns false without showing the dialog.
                return (false);
            }

            ModalDialog.showCustomDialog(
                    parent,
                    pane,
                    i18n.getString(StringsProperties.DLGPROXYAUTHDATAPROVIDER_TITLE),
                    user,
                    false
            );


            //
            // Grab the values
            //
            int option = -1;
            Object selectedValue = pane.getValue();
            // getValue() holds an Integer only when a button was pressed. Otherwise option stays
            // -1 and the result is false, as for Cancel.
            if (selectedValue instanceof Integer) {
                option = (Integer) selectedValue;
            }
            if (option == JOptionPane.OK_OPTION) {
                String uName = user.getText();
                char[] pwChr = pass.getPassword();

                data.setAuthData(uName, new String(pwChr));
                return (true);
            }

            return (false);
        }
    }

    /**
     * Pending requests are kept in arrival order. The list is also the monitor that makes callers
     * show their dialogs one after another.
     */
    private LinkedList queue = new LinkedList();
    private Request active = null;


    // Exported Methods /////////////////////////////////////////////////////////////

    /**
     * Creates a DlgProxyAuthDataProvider with a particular parent.
     *
     * @param parent the parent component to use for the dialogs.
     */

    public DlgProxyAuthDataProvider(Component parent) {
        this.parent = parent;
    }


    /**
     * Change the parent component that is used for the dialog.
     *
     * @param parent the parent component to use for the dialogs.
     */

    public void setParent(Component parent) {
        this.parent = parent;
    }


    // Utility Methods //////////////////////////////////////////////////////////////

    public void abort() {
        // Every queued request and the active one are marked aborted, then the waiters are woken
        // so they leave the queue.
        Iterator i;
        synchronized (queue) {
            i = queue.iterator();
            while (i.hasNext()) {
                Request req = (Request) i.next();
                req.abort();
            }
            if (active != null) {
                active.abort();
            }
            queue.notifyAll();
        }
    }


    public boolean getProxyAuthData(final ProxyAuthData data) {
        Request req = new Request(data);
        boolean result = false;

        synchronized (queue) {
            queue.addLast(req);
            // The caller waits until this request heads the queue and no dialog is up. An
            // interrupt or abort removes it and wakes the others so the next head can proceed.
            while ((queue.getFirst() != req) || (active != null)) {
                try {
                    queue.wait();
                } catch (InterruptedException ex) {
                    queue.remove(req);
                    queue.notifyAll();
                    return (false);
                }

                if (req.isAborted()) {
                    queue.remove(req);
                    queue.notifyAll();
                    return (false);
                }
            }

            // The request leaves the queue before execute(). execute() runs outside the lock so
            // abort() can reach it while the dialog is up.
            active = (Request) queue.removeFirst();
        }

        result = req.execute();

        synchronized (queue) {
            // Clearing active and notifying lets the next queued caller, now at the head, run its
            // dialog.
            active = null;
            queue.notifyAll();
        }

        return (result);
    }
}
