/*
 * Builds the Swing window of a UPnP port-mapping tool: a read-only five-column table over two rows
 * of buttons, with every user action passed to a MainFrameImpl. The constructor lays everything
 * out through lazy getters, which create each component once and cache it in a field. The table
 * model and the package-private getters let the impl fill rows and enable controls later. Every
 * listener calls through the impl field, so setImpl must be called before the user can click
 * anything or close the window.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until setImpl runs; each listener in this class dereferences it with no null check.
	 */
	private MainFrameImpl impl = null;
	
	/**
	 * このクラスの外からImplをセットする
	 */
	void setImpl(MainFrameImpl impl) {
		this.impl = impl;
	}
	
	/**
	 * Table model that forwards every constructor to DefaultTableModel unchanged and only
	 * overrides editability.
	 */
	private static class TableModelImpl extends DefaultTableModel {
		
		private static final long serialVersionUID = 1L;
		
		public TableModelImpl() {
			super();
		}
		
		public TableModelImpl(int rowCount, int columnCount) {
			super(rowCount, columnCount);
		}
		
		public TableModelImpl(Object[] columnNames, int rowCount) {
			super(columnNames, rowCount);
		}
		
		public TableModelImpl(Object[][] data, Object[] columnNames) {
			super(data, columnNames);
		}
		
		public TableModelImpl(Vector columnNames, int rowCount) {
			super(columnNames, rowCount);
		}
		
		public TableModelImpl(Vector data, Vector columnNames) {
			super(data, columnNames);
		}
		
	    /**
	     * Returning false for every row and column means JTable never opens a cell editor, so rows
	     * change only through model calls.
	     */
	    public boolean isCellEditable(int row, int column) {
	    	return false;
	    }
	
	}

	/**
	 * Starts with zero rows and five headers; it is final and package-visible so outside code can
	 * add and remove mapping rows, and the table shows it through setModel.
	 */
	final DefaultTableModel modelTblPortMap = new TableModelImpl(new String[] {
		"プロトコル", "グローバル側ポート", "クライアントIP", "クライアント側ポート",
			"　　　コメント　　　"
	}, 0);

	private JPanel jContentPane = null;

	private JScrollPane scrTblPortMap = null;

	private JButton btnImportCSV;
	private JButton btnExportCSV;

	private JTable tblPortMap = null;

	private JButton btnRefresh = null;

	private JButton btnAddPortMap = null;

	private JButton btnDeletePortMap = null;

	private JButton btnCopyExternalIP = null;

	/**
	 * This is the default constructor
	 */
	public MainFrame() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
        // Initial size in pixels; the layout lets the table absorb any resizing.
        this.setSize(600, 323);
        this.setContentPane(getJContentPane());
        this.setTitle("UPnP Port Mapper");
        // Only delegates to impl; the default close operation is left unchanged, so Swing hides
        // the frame after impl.windowClosing returns.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
					impl.windowClosing();
			}
		});
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Built on first call only. Calling the getters here creates the components, so later
		// getter calls from outside return the same instances that sit in the layout.
		if (jContentPane == null) {
			// Row 1 holds four buttons in columns 0 to 3; the first three have weightx 1 and share
			// extra width, while the copy button has weightx 0 and keeps its preferred width.
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 3;
			gridBagConstraints11.weightx = 0.0D;
			gridBagConstraints11.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints11.gridy = 1;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 2;
			gridBagConstraints3.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints3.weightx = 1.0D;
			gridBagConstraints3.gridy = 1;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints2.weightx = 1.0D;
			gridBagConstraints2.gridy = 1;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints1.weightx = 1.0D;
			gridBagConstraints1.gridy = 1;
			// Table constraints: row 0, spanning all four columns, filling both directions with
			// weighty 1, so it takes all extra height because the button rows have weighty 0.
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints.gridwidth = 4;
			gridBagConstraints.gridx = 0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getScrTblPortMap(), gridBagConstraints);
			jContentPane.add(getBtnRefresh(), gridBagConstraints1);
			jContentPane.add(getBtnAddPortMap(), gridBagConstraints2);
			jContentPane.add(getBtnDeletePortMap(), gridBagConstraints3);
			jContentPane.add(getBtnCopyExternalIP(), gridBagConstraints11);
			// Row 2 splits the four columns in half: export spans columns 0 to 1 and import spans
			// columns 2 to 3, each centred at its preferred size with no fill.
			jContentPane.add(getBtnExportCSV(),
					new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0,
							0));
			jContentPane.add(getBtnImportCSV(),
					new GridBagConstraints(2, 2, 2, 1, 0.0, 0.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(2, 2, 2, 0), 0,
							0));
		}
		return jContentPane;
	}

	/**
	 * This method initializes scrTblPortMap	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrTblPortMap() {
		if (scrTblPortMap == null) {
			// Any Throwable during creation is caught and ignored, and the getter then returns
			// whatever the field holds, which may be null.
			try {
				scrTblPortMap = new JScrollPane();
				scrTblPortMap.setViewportView(getTblPortMap());
			} catch (java.lang.Throwable e) {
				// 処理しない.
			}
		}
		return scrTblPortMap;
	}

	/**
	 * This method initializes tblPortMap	
	 * 	
	 * @return javax.swing.JTable	
	 */
	JTable getTblPortMap() {
		if (tblPortMap == null) {
			try {
				tblPortMap = new JTable();
				// Multiple-interval mode lets a selection hold several separate row ranges.
				tblPortMap.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				tblPortMap.setEnabled(false);	// 表には触らせない.
				// Binds the shared read-only model, so rows the impl adds to modelTblPortMap
				// appear here.
				tblPortMap.setModel(modelTblPortMap);
				// Only the press is reported; the impl receives no event, so it must read the
				// table state itself.
				tblPortMap.addMouseListener(new java.awt.event.MouseAdapter() {
					public void mousePressed(java.awt.event.MouseEvent e) {
						impl.tblPortMapMousePressed();
					}
				});
			} catch (java.lang.Throwable e) {
				// 処理しない.
			}
		}
		return tblPortMap;
	}

	/**
	 * This method initializes btnRefresh	
	 * 	
	 * @return javax.swing.JButton	
	 */
	JButton getBtnRefresh() {
		if (btnRefresh == null) {
			try {
				btnRefresh = new JButton();
				btnRefresh.setText("再表示");
				btnRefresh.setEnabled(false);	// UI有効/無効は外から制御.
				btnRefresh.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// Each button follows this pattern: a click calls the matching no-argument
						// impl method.
						impl.btnRefresh();
					}
				});
			} catch (java.lang.Throwable e) {
				// 処理しない.
			}
		}
		return btnRefresh;
	}

	/**
	 * This method initializes btnAddPortMap	
	 * 	
	 * @return javax.swing.JButton	
	 */
	JButton getBtnAddPortMap() {
		if (btnAddPortMap == null) {
			try {
				btnAddPortMap = new JButton();
				btnAddPortMap.setText("追加");
				btnAddPortMap.setToolTipText("ポート開放を追加します。");
				btnAddPortMap.setEnabled(false);	// UI有効/無効は外から制御.
				btnAddPortMap.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						impl.btnAddPortMap();
					}
				});
			} catch (java.lang.Throwable e) {
				// 処理しない.
			}
		}
		return btnAddPortMap;
	}

	/**
	 * This method initializes btnDeletePortMap	
	 * 	
	 * @return javax.swing.JButton	
	 */
	JButton getBtnDeletePortMap() {
		if (btnDeletePortMap == null) {
			try {
				btnDeletePortMap = new JButton();
				btnDeletePortMap.setText("削除");
				btnDeletePortMap.setToolTipText("選択した行のマッピングを削除します。");
				btnDeletePortMap.setEnabled(false);	// UI有効/無効は外から制御.
				btnDeletePortMap.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						impl.btnDeletePortMap();
					}
				});
			} catch (java.lang.Throwable e) {
				// 処理しない.
			}
		}
		return btnDeletePortMap;
	}

	/**
	 * This method initializes btnCopyExternalIP	
	 * 	
	 * @return javax.swing.JButton	
	 */
	JButton getBtnCopyExternalIP() {
		if (btnCopyExternalIP == null) {
			try {
				btnCopyExternalIP = new JButton();
				btnCopyExternalIP.setText("外部IPアドレスをコピー");
				btnCopyExternalIP.setEnabled(false);				// UI有効/無効は外から制御.
				btnCopyExternalIP.setToolTipText("ルータが持つグローバルIPアドレスをクリップボードにコピーします");
				btnCopyExternalIP.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						impl.btnCopyExternalIP();
					}
				});
			} catch (java.lang.Throwable e) {
				// 処理しない.
			}
		}
		return btnCopyExternalIP;
	}

	/**
	 * This method initializes btnExportCSV	
	 * 	
	 * @return javax.swing.JButton	
	 */
	JButton getBtnExportCSV() {
		if (btnExportCSV == null) {
			// Unlike the getters above, there is no try block here, so a failure during creation
			// propagates to the caller.
			btnExportCSV = new JButton();
			btnExportCSV.setText("CSVで保存");
			btnExportCSV.setEnabled(false);			// UI有効/無効は外から制御.
			btnExportCSV.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					impl.btnExportCSV();
				}
			});
		}
		return btnExportCSV;
	}

	/**
	 * This method initializes btnImportCSV	
	 * 	
	 * @return javax.swing.JButton	
	 */
	JButton getBtnImportCSV() {
		if (btnImportCSV == null) {
			// Starts disabled like the other buttons; the impl's btnImportCSV method runs on each
			// click once outside code enables it.
			btnImportCSV = new JButton();
			btnImportCSV.setText("CSVから読み込む");
			btnImportCSV.setEnabled(false);			// UI有効/無効は外から制御.
			btnImportCSV.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					impl.btnImportCSV();
				}
			});
		}
		return btnImportCSV;
	}

}
