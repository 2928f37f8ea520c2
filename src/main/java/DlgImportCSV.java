/*
 * Shows a confirmation dialog that asks whether already-mapped ports should be removed before new
 * ones are added, with an editable combo box for this PC's IP address. Each of the three buttons
 * stores its code in returnValue and hides the dialog. A caller can fill the combo through
 * getCmbDataLocalIP, show the dialog, and read getReturnValue and the combo's selection once it is
 * hidden.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class DlgImportCSV extends JDialog {
	private static final long serialVersionUID = 1L;

	private JLabel jLabel1;
	private JLabel jLabel2;
	private JButton btnCancel;
	private JButton btnNo;
	private JButton btnYes;
	private JComboBox cmbLocalIP;
	/**
	 * Created with the object rather than in initGUI, so items can be added through
	 * getCmbDataLocalIP; initGUI attaches it to cmbLocalIP.
	 */
	private DefaultComboBoxModel cmbDataLocalIP = new DefaultComboBoxModel();

	/**
	 * 0:はい 1:いいえ 2:キャンセル
	 */
	private int returnValue = -1;
	
	public DlgImportCSV(JFrame frame) {
		super(frame);
		initGUI();
	}
	
	/**
	 * Any exception is only printed, which leaves a partly built dialog.
	 */
	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			this.setTitle("既存のマッピングの上書き確認");
			getContentPane().setLayout(thisLayout);
			{
				jLabel1 = new JLabel();
				getContentPane().add(jLabel1, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
				jLabel1.setText("既にマッピング済みのポート番号がある場合、それを削除してから追加しますか？");
			}
			{
				jLabel2 = new JLabel();
				getContentPane().add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
				jLabel2.setText("このPCのIPアドレス：");
			}
			{
				cmbLocalIP = new JComboBox();
				// The only cell with a horizontal weight and fill in row 1, so the IP combo takes
				// the width of columns 1 and 2.
				getContentPane().add(cmbLocalIP, new GridBagConstraints(1, 1, 2, 1, 0.8, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
				cmbLocalIP.setModel(cmbDataLocalIP);
				cmbLocalIP.setToolTipText("CSVのIPアドレス欄が空欄の際、このアドレスが使用されます。");
				// Editable, so an address that is not in the model can be typed in.
				cmbLocalIP.setEditable(true);
			}
			{
				btnYes = new JButton();
				// The outer buttons get weight 1.0 and anchor inward while the middle one gets
				// 0.5, so spare width goes to the edges and the three buttons stay grouped in the
				// centre.
				getContentPane().add(btnYes, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
				btnYes.setText("はい");
				btnYes.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					returnValue = 0;
					setVisible(false);
				}
			});
			}
			{
				btnNo = new JButton();
				getContentPane().add(btnNo, new GridBagConstraints(1, 2, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
				btnNo.setText("いいえ");
				btnNo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					returnValue = 1;
					setVisible(false);
				}
			});
			}
			{
				btnCancel = new JButton();
				getContentPane().add(btnCancel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
				btnCancel.setText("キャンセル");
				btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					returnValue = 2;
					setVisible(false);
				}
			});
			}
			setSize(478, 154);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JComboBox getCmbLocalIP() {
		return cmbLocalIP;
	}

	public DefaultComboBoxModel getCmbDataLocalIP() {
		return cmbDataLocalIP;
	}
	
	public int getReturnValue() {
		return returnValue;
	}

}
