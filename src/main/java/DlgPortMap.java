/*
 * Builds a modal dialog for entering one port mapping: protocol, global-side port, client IP,
 * client-side port and comment, plus two add buttons. Each widget is created lazily by its getter,
 * which builds it once and caches it in a field. getJContentPane then pulls the widgets into a
 * six-row GridBagLayout. The dialog holds no add logic of its own: button actions and text-field
 * focus events are forwarded to the MainFrameImpl supplied through setImpl. The non-private
 * getters expose the widgets so that object can work with them.
 */
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DlgPortMap extends JDialog{
	
	
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until setImpl runs, so any button press or field focus before then throws a
	 * NullPointerException in the listener.
	 */
	private MainFrameImpl impl;
	private JPanel jContentPane = null;
	private JLabel jLabel = null;
	private JComboBox cmbProtocol = null;
	private JLabel jLabel1 = null;
	private JTextField txtPortNumber = null;
	private JLabel jLabel2 = null;
	private JLabel jLabel3 = null;
	private JTextField txtComment = null;
	private JComboBox cmbClientIP;
	/**
	 * Created eagerly, unlike the widgets, so items can be added through getCmbModelClientIP
	 * before or after the combo box exists; getCmbClientIP attaches it.
	 */
	private DefaultComboBoxModel cmbModelClientIP = new DefaultComboBoxModel();
	private JPanel pnlAddButton;
	private JButton btnAdd = null;
	private JButton btnAddWithoutClose;
	private JLabel jLabel4 = null;
	private JTextField txtPortNumClient = null;

	public DlgPortMap(Frame owner) {
		super(owner);
		initialize();
	}
	/**
	 * The listeners built in the constructor dereference impl only when they fire, so this must be
	 * called before the dialog is shown.
	 */
	void setImpl(MainFrameImpl impl){
		this.impl = impl;
		
	}
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(385, 200);
		this.setTitle("ポートマッピング");
		// Being modal, setVisible(true) blocks the caller until the dialog is hidden.
		this.setModal(true);
		this.setContentPane(getJContentPane());
		// Enter triggers the add-and-close button. getBtnAdd returns the instance that
		// getJContentPane already placed in the button panel, because the getter caches it.
		this.getRootPane().setDefaultButton(getBtnAdd());

	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			// Built with fill NONE and then switched to HORIZONTAL, so the global port field
			// stretches across column 1.
			GridBagConstraints txtPortNumberConstraints = new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0);
			txtPortNumberConstraints.fill = GridBagConstraints.HORIZONTAL;
			GridBagConstraints txtPortNumClientConstraints = new GridBagConstraints();
			txtPortNumClientConstraints.fill = GridBagConstraints.HORIZONTAL;
			txtPortNumClientConstraints.gridy = 3;
			txtPortNumClientConstraints.weightx = 1.0D;
			txtPortNumClientConstraints.anchor = GridBagConstraints.WEST;
			txtPortNumClientConstraints.insets = new Insets(2, 2, 2, 2);
			txtPortNumClientConstraints.gridx = 1;
			GridBagConstraints jLabel4Constraints = new GridBagConstraints();
			jLabel4Constraints.gridx = 0;
			jLabel4Constraints.insets = new Insets(2, 2, 2, 2);
			jLabel4Constraints.anchor = GridBagConstraints.EAST;
			jLabel4Constraints.gridy = 3;
			jLabel4 = new JLabel();
			jLabel4.setText("クライアント側ポート：");
			// Starts at row 3 but is moved to row 4 before use, which leaves row 3 to the
			// client-side port; the button panel below is likewise moved from row 4 to row 5.
			// Final rows: 0 protocol, 1 global port, 2 client IP, 3 client port, 4 comment, 5
			// buttons.
			GridBagConstraints txtCommentConstraints = new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);
			txtCommentConstraints.gridy = 4;
			GridBagConstraints pnlAddButtonConstraints = new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
			pnlAddButtonConstraints.gridy = 5;
			GridBagConstraints jLabel3Constraints = new GridBagConstraints();
			jLabel3Constraints.gridx = 0;
			jLabel3Constraints.anchor = GridBagConstraints.EAST;
			jLabel3Constraints.insets = new Insets(2, 2, 2, 2);
			jLabel3Constraints.gridy = 4;
			jLabel3 = new JLabel();
			jLabel3.setText("コメント：");
			GridBagConstraints jLabel2Constraints = new GridBagConstraints();
			jLabel2Constraints.gridx = 0;
			jLabel2Constraints.insets = new Insets(2, 2, 2, 2);
			jLabel2Constraints.anchor = GridBagConstraints.EAST;
			jLabel2Constraints.gridy = 2;
			jLabel2 = new JLabel();
			jLabel2.setText("クライアントIP：");
			GridBagConstraints jLabel1Constraints = new GridBagConstraints();
			jLabel1Constraints.gridx = 0;
			jLabel1Constraints.insets = new Insets(2, 2, 2, 2);
			jLabel1Constraints.anchor = GridBagConstraints.EAST;
			jLabel1Constraints.gridy = 1;
			jLabel1 = new JLabel();
			jLabel1.setText("グローバル側ポート：");
			GridBagConstraints jLabelConstraints = new GridBagConstraints();
			jLabelConstraints.gridx = 0;
			jLabelConstraints.insets = new Insets(2, 2, 2, 2);
			jLabelConstraints.anchor = GridBagConstraints.EAST;
			jLabelConstraints.gridy = 0;
			jLabel = new JLabel();
			jLabel.setText("プロトコル：");
			// Components are added in a different order from their rows; placement comes only from
			// the constraints.
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(jLabel, jLabelConstraints);
			jContentPane.add(getCmbProtocol(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
			jContentPane.add(jLabel1, jLabel1Constraints);
			jContentPane.add(getTxtPortNumber(), txtPortNumberConstraints);
			jContentPane.add(jLabel2, jLabel2Constraints);
			jContentPane.add(getCmbClientIP(), new GridBagConstraints(1, 2, 1, 1, 0.6, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
			jContentPane.add(jLabel3, jLabel3Constraints);
			jContentPane.add(getTxtComment(), txtCommentConstraints);
			jContentPane.add(getPnlAddButton(), pnlAddButtonConstraints);
			jContentPane.add(jLabel4, jLabel4Constraints);
			jContentPane.add(getTxtPortNumClient(), txtPortNumClientConstraints);
		}
		return jContentPane;
	}

	/**
	 * This method initializes cmbProtocol	
	 * 
	 * @return javax.swing.JComboBox	
	 */
	JComboBox getCmbProtocol() {
		if (cmbProtocol == null) {
			try {
				// TCP is index 0 and so the initial selection. As in the other guarded getters, a
				// Throwable here is swallowed, and the getter then returns null.
				cmbProtocol = new JComboBox(new String[]{"TCP","UDP"});
				cmbProtocol.setPreferredSize(new java.awt.Dimension(80,22));
			} catch (java.lang.Throwable e) {
			}
		}
		return cmbProtocol;
	}

	/**
	 * This method initializes txtPortNumber	
	 * 
	 * @return javax.swing.JTextField	
	 */
	JTextField getTxtPortNumber() {
		if (txtPortNumber == null) {
			try {
				txtPortNumber = new JTextField();
				txtPortNumber.setPreferredSize(new java.awt.Dimension(80,20));
				txtPortNumber.setToolTipText("インターネット側から接続を受け付けるポート番号を指定します。");
				txtPortNumber.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						// Delegates focus handling to impl.selectAll; the same hook is installed
						// on every text field in the dialog.
						impl.selectAll(evt);
					}
				});
			} catch (java.lang.Throwable e) {
			}
		}
		return txtPortNumber;
	}

	/**
	 * This method initializes txtComment	
	 * 
	 * @return javax.swing.JTextField	
	 */
	JTextField getTxtComment() {
		if (txtComment == null) {
			try {
				txtComment = new JTextField();
				// The tooltip says a comment is required, but nothing in this dialog checks it.
				txtComment.setToolTipText("必ず指定してください。");
				txtComment.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						impl.selectAll(evt);
					}
				});
			} catch (java.lang.Throwable e) {
			}
		}
		return txtComment;
	}

	/**
	 * This method initializes btnAdd	
	 * 
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnAdd() {
		if (btnAdd == null) {
			try {
				btnAdd = new JButton();
				btnAdd.setText("追加する");
				btnAdd.setToolTipText("マッピングを追加してこの画面を閉じます。");
				btnAdd.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// Per the tooltip, this adds the mapping and closes the dialog; the work
						// is done by impl.btnAdd.
						impl.btnAdd();
					}
				});
			} catch (java.lang.Throwable e) {
			}
		}
		return btnAdd;
	}
	/**
	 * 画面を閉じずに、マッピングを追加する
	 */
	public JButton getBtnAddWithoutClose() {
		if (btnAddWithoutClose == null) {
			btnAddWithoutClose = new JButton();
			btnAddWithoutClose.setText("閉じずに追加");
			btnAddWithoutClose.setToolTipText("マッピングを追加しますが画面は閉じません。連続して追加できます。");
			btnAddWithoutClose.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					// Per its tooltip, this adds without closing so several mappings can be
					// entered in a row; the work is done by impl.btnAddWithoutClose.
					impl.btnAddWithoutClose();
				}
			});
		}
		return btnAddWithoutClose;
	}
	/**
	 * This method initializes pnlAddButton	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlAddButton() {
		// FlowLayout centres the two buttons side by side. This panel is the only grid cell that
		// spans both columns.
		if(pnlAddButton == null) {
			pnlAddButton = new JPanel();
			FlowLayout pnlAddButtonLayout = new FlowLayout();
			pnlAddButton.setLayout(pnlAddButtonLayout);
			pnlAddButton.add(getBtnAdd());
			pnlAddButton.add(getBtnAddWithoutClose());
		}
		return pnlAddButton;
	}
	public JComboBox getCmbClientIP() {
		if(cmbClientIP == null) {
			cmbClientIP = new JComboBox();
			cmbClientIP.setModel(cmbModelClientIP);
			// Editable, so the destination may be typed text that is not an item in
			// cmbModelClientIP.
			cmbClientIP.setEditable(true);
			cmbClientIP.setToolTipText("転送先の IP アドレスを選択、もしくは入力してください。");
		}
		return cmbClientIP;
	}
	public DefaultComboBoxModel getCmbModelClientIP() {
		return cmbModelClientIP;
	}
	/**
	 * This method initializes txtPortNumClient	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getTxtPortNumClient() {
		if (txtPortNumClient == null) {
			try {
				txtPortNumClient = new JTextField();
				txtPortNumClient.setPreferredSize(new java.awt.Dimension(80,20));
				// Per the tooltip, a blank value means the global-side port number is reused for
				// the client side.
				txtPortNumClient.setToolTipText("グローバル側の接続が自 PC のこのポート番号へと転送されます。空欄の場合、グローバル側ポート番号と同じ値を使用します。");
				txtPortNumClient.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						impl.selectAll(evt);
					}
				});
			} catch (java.lang.Throwable e) {
			}
		}
		return txtPortNumClient;
	}
}
