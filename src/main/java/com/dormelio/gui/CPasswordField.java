package com.dormelio.gui;

import javax.swing.JPasswordField;

/**
 * The password field of the library's dialogs.
 */
public class CPasswordField extends JPasswordField
{
}
