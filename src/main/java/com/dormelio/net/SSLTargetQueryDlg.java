package com.dormelio.net;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.net.InetAddress;
import java.util.HashSet;

import javax.swing.JOptionPane;

/**
 * A mechanism to allow the user to evaluate and accept or reject a
 * connection based on the certificate details. Normally, this interface is
 * invoked only if the target name requested is different from the common
 * name associated with the SSL certificate. However, this interface may also
 * be used whether or not the names are the same, for example, if the user
 * wishes to check the target fingerprint.
 *
 */
public class SSLTargetQueryDlg implements SSLTargetQuery
{
	private static I18n i18n = new I18n(SSLTargetQueryDlg.class);

	private Component parent = null;

	/**
	 * One connection the user has accepted. Every field is dereferenced in equals and hashCode, so
	 * none may be null.
	 */
	class History
	{
		String target;
		InetAddress addr;
		String name;
		CertPrincipals chain[];

		/**
		 * Constructs a history entry recording a confirmed certificate based
		 * on the server data at that time.
		 *
		 * @param	target Name of target requested by client.
		 * @param	addr Address of server.
		 * @param	name Name of server based on certificate.
		 * @param	chain Certificate chain description.
		 */
		public History(String target, InetAddress addr, String name, CertPrincipals chain[])
		{
			this.target = target;
			this.addr = addr;
			this.name = name;
			this.chain = chain;
		}

		/**
		 * Compares all fields for equality.
		 *
		 * @param	obj Object to be compared.
		 * @return True if all fields are equal.
		 */
		public boolean equals(Object obj)
		{
			if (!(obj instanceof History))
			{
				return false;
			}
			History h = (History) obj;
			if (!target.equals(h.target))
			{
				return false;
			}
			if (!addr.equals(h.addr))
			{
				return false;
			}
			if (!name.equals(h.name))
			{
				return false;
			}
			if (chain.length != h.chain.length)
			{
				return false;
			}
			for (int i = 0; i < chain.length; ++i)
			{
				if (!chain[i].equals(h.chain[i]))
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * A combination of all the hash codes of all the fields.
		 *
		 * @return Hash code for this entry
		 */
		public int hashCode()
		{
			// XOR of the field hashes. Entries that are equal always get equal hashes, although
			// equals also compares the chain in order.
			int hc = target.hashCode();
			hc ^= addr.hashCode();
			hc ^= name.hashCode();
			for (int i = 0; i < chain.length; ++i)
			{
				hc ^= chain[i].hashCode();
			}
			return hc;
		}
	}

	/**
	 * Holds only accepted connections, for the life of this object. A rejected connection is asked
	 * about again next time.
	 */
	private HashSet history = new HashSet();

	public SSLTargetQueryDlg()
	{
		this(null);
	}

	/**
	 * Constructs a dialog-based SSL target query object.
	 *
	 * @param	parent Component over which the dialog should be positioned, or
	 *			null to center on the screen
	 */
	public SSLTargetQueryDlg(Component parent)
	{
		this.parent = parent;
	}

	/**
	 * Invoked from within an SSL security realm to query if a connection
	 * should continue while, presumably, informing the user of the decision
	 * being made. This would normally be invoked only if the target name is
	 * different from the common name in the SSL certificate for the peer.
	 * However, this function may be invoked for every peer, even those for which
	 * no mismatch existed.
	 *
	 * @param		target Target name used for this connection.
	 * @param		ia Internet address to which a connection has been made
	 *				successfully.
	 * @param		cname Certificate name associated with the peer. Normally this
	 *				will contain the domain name associated with the server to which
	 *				the connection will be made. However, this name might contain
	 *				wildcards or it might be unrelated to the domain if the
	 *				certificate itself was intercepted and is a duplicate. In this
	 *				case, the encrypted connection is to the interceptor, not the
	 *				real server.
	 * @param		certs Chain of certificates presented by the peer for this
	 *				connection.
	 * @return	True, allow the connection to proceed; False, disallow the
	 *				given connection.
	 */
	public boolean allowConnection(String target, InetAddress ia, String cname,
		CertPrincipals certs[])
	{
		History h = new History(target, ia, cname, certs);
		// An identical target, address, name and chain was already accepted, so no dialog is
		// shown.
		if (history.contains(h))
		{
			return true;
		}

		int result = 2;
		String query = null;
		// An empty certificate name picks the message that leaves it out. Both branches read
		// certs[0], so the chain must hold at least one entry.
		if (cname.equals(""))
		{
			query = i18n.getString(StringsProperties.SSLTARGETQUERYDLG_NOCERTNAME, new Object[] {
				target, certs[0].subject.getName(), certs[0].issuer.getName() });
		}
		else
		{
			query = i18n.getString(StringsProperties.SSLTARGETQUERYDLG_TARGETMISMATCH, new Object[] {
				target, cname, certs[0].subject.getName(), certs[0].issuer.getName()
				});

		}
		result = ModalDialog.showConfirmDialog(parent, query,
			i18n.getString(StringsProperties.SSLTARGETQUERYDLG_TITLE),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		// Only a dialog result of 0 accepts. Any other value rejects the connection and records
		// nothing.
		if (result != JOptionPane.OK_OPTION)
		{
			return false;
		}
		history.add(h);
		return true;
	}
}
