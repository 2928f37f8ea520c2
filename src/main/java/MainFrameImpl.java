/*
 * Runs a Swing tool that finds a UPnP internet gateway on the LAN and lists, adds, deletes,
 * exports and imports its port mappings. The constructor wires the frame and dialog, starts a
 * polling thread and starts the UPnP control point. While no service is stored, deviceAdded stores
 * the first WAN IP or PPP connection service found, and every router operation goes through that
 * shared service field. The polling thread watches the field and, on the Swing event thread,
 * enables or disables the controls and updates the title; enabling triggers a table refresh.
 * Router errors set service back to null, so the UI disables itself until a new search finds the
 * router.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;

/**
 * deviceAdded and checkServiceUse run off the Swing event thread and talk to the rest of the class
 * only through the service, findDeviceName and titleRenewCount fields and invokeLater.
 */
public class MainFrameImpl implements DeviceChangeListener {

	/** タイトル */
	private static final String TITLE = "UPnP Port Mapper";
	/** メインフレーム */
	private MainFrame frame = new MainFrame();
	/** ポートマッピング追加ダイアログ */
	private DlgPortMap dlg = new DlgPortMap(frame);
	/** コントロールポイント */
	private ControlPoint cp = new ControlPoint();
	/** 見つかったルータサービス */
	private Service service = null;
	/** 見つかったルータの名前 */
	private String findDeviceName = null;
	/** Thread Pool */
	private ExecutorService threadPool = Executors.newCachedThreadPool();
	/** ローカルのIPアドレスリスト */
	private String[] localAddress = null;
	
	/**
	 * フレーム初期化
	 */
	private MainFrameImpl(){

		// 各フレームに各実装クラス(このクラス)設定
		frame.setImpl(this);
		frame.setLocationByPlatform(true);
		dlg.setImpl(this);
		dlg.pack();
		
		// Column widths are redistributed in proportion to the byte length of each header name in
		// the platform default charset, keeping the total preferred width; at least one column
		// name must be non-empty because the byte sum is a divisor.
		int sumColumnLen = 0;
		int tableWidth = 0;
		for(int i=0; i<frame.modelTblPortMap.getColumnCount(); i++){
			sumColumnLen += frame.modelTblPortMap.getColumnName(i).getBytes().length;		// 列の識別子の長さを合計(バイト)
			tableWidth += frame.getTblPortMap().getColumnModel().getColumn(i).getPreferredWidth();	// 表示幅を合計(ピクセル)
		}
		
		// 列幅を識別子の長さに応じて調整
		int tableWidthRest = tableWidth;
		// Every column except the last gets name bytes × total width ÷ total bytes, rounded down;
		// e.g. byte lengths 8, 4, 4 and a total of 300 give 150 and 75, and the last column takes
		// the remaining 75, so all rounding losses land in the last column.
		for(int i=0; i<frame.modelTblPortMap.getColumnCount()-1; i++){
			int n = frame.modelTblPortMap.getColumnName(i).getBytes().length * tableWidth / sumColumnLen;
			tableWidthRest -= n;
			frame.getTblPortMap().getColumnModel().getColumn(i).setPreferredWidth(n);
		}
		frame.getTblPortMap().getColumnModel().getColumn(frame.modelTblPortMap.getColumnCount()-1).setPreferredWidth(tableWidthRest);
		// The constructor runs on the main thread, so showing the frame is handed to the event
		// thread.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				frame.setVisible(true);
			}
		});
		

		// UPnPのサービスにアクセス可能かチェックするスレッド起動
		threadPool.execute(new Runnable(){
			@Override
			public void run(){
				// Loops until windowClosing shuts the pool down, which interrupts this thread.
				checkServiceUse();
			}
		});
		
		// UPnPルータを見つけたときのハンドラ設定(コールバック)
		cp.addDeviceChangeListener(this);

		// UPnPデバイス検索
		findDeviceName = null;
		// The listener is registered before start so that devices answering the initial search
		// reach deviceAdded; findDeviceName stays null until one does.
		cp.start();
				
		try {
			List<String> addressList = new ArrayList<String>();
			// Every address the local host name resolves to feeds both the client IP choices in
			// the add dialog and localAddress, which the import dialog offers; if resolution
			// fails, the choices stay empty and localAddress stays null.
			InetAddress localHost = InetAddress.getLocalHost();
            InetAddress[] addresses = InetAddress.getAllByName(localHost.getHostName());
            for(InetAddress address : addresses){
            	dlg.getCmbModelClientIP().addElement(address.getHostAddress());
            	addressList.add(address.getHostAddress());
            }
            localAddress = new String[addressList.size()];
            localAddress = addressList.toArray(localAddress);
		} catch (UnknownHostException e1) {
			;
		}
        
	}

	/**
	 * 繰り返し回数設定　タイトル更新のタイミングを調整
	 */
	private static final int TITLE_RENEW_COUNT = 30;

	// ********* フレーム処理 *********
	
	/**
	 * メインフレーム操作の有効・無効設定 UPnPサービス検出時に有効化 無効時には表内データ削除
	 * @param enable 操作有効化の場合のみ true
	 */
	void setEnabled(boolean enable){
		
		// Leaving the enabled state clears the table, so no stale mappings show while the router
		// is unreachable.
		if(frame.getTblPortMap().isEnabled() && !enable){
			while(frame.modelTblPortMap.getRowCount() >= 1){
				frame.modelTblPortMap.removeRow(0);
			}
		}
		
		// Computed before the table's state changes below: only the disabled-to-enabled transition
		// triggers a refresh, so repeated calls with true do not reload the list.
		boolean blRefresh = (!frame.getTblPortMap().isEnabled() && enable);
		
		frame.getTblPortMap().setEnabled(enable);
		frame.getBtnRefresh().setEnabled(enable);
		frame.getBtnAddPortMap().setEnabled(enable);
		frame.getBtnCopyExternalIP().setEnabled(enable);
		frame.getBtnExportCSV().setEnabled(enable);
		frame.getBtnImportCSV().setEnabled(enable);
		// Called after the table's enabled flag is set, because its result depends on that flag.
		setEnabledBtnDeletePortMap();
		
		if(blRefresh) btnRefresh();
	}
	
	/**
	 * 選択行削除ボタンの有効化処理
	 * マッピング一覧が有効な場合には選択が１行以上かで制御
	 * マッピング一覧が無効な場合には選択有無に関わらず無効
	 */
	void setEnabledBtnDeletePortMap(){
		JTable t = frame.getTblPortMap();
		if(!t.isEnabled()){
			frame.getBtnDeletePortMap().setEnabled(false);
			return;
		}
		frame.getBtnDeletePortMap().setEnabled(t.getSelectedRowCount() >= 1);
	}
	
	/**
	 * ウィンドウ終了動作
	 * 
	 * ContorolPoint のスレッドを停止して終了
	 */
	void windowClosing(){
		
		// The control point is stopped and the pool interrupted, which ends the checkServiceUse
		// loop, before the process exits.
		if(cp != null){
			cp.stop();
		}
		threadPool.shutdownNow();
		System.exit(0);
	}
	
	/**
	 * テーブルクリック処理
	 * 
	 * マッピング削除ボタンの有効・無効を設定
	 */
	void tblPortMapMousePressed(){
		setEnabledBtnDeletePortMap();
	}
	
	/**
	 * 一覧更新　＆マッピング一覧設定
	 */
	void btnRefresh(){

		// UPnPルータが見つかっていない場合には能動的にルータを検索する
		// ルータがみつかった場合には deviceAdded メソッドが呼ばれる
		if(service == null){
			// With no router, a refresh restarts discovery instead. The button stays disabled, and
			// the countdown is reset so checkServiceUse re-enables it and updates the title after
			// TITLE_RENEW_COUNT polls of 100 ms, roughly 3 seconds.
			cp.stop();
			cp.start();
			frame.getBtnRefresh().setEnabled(false);
			titleRenewCount.set(TITLE_RENEW_COUNT);
			return;
		}

		// 表内データ消去
		for(int i=frame.modelTblPortMap.getRowCount()-1; i >= 0; i--){
			frame.modelTblPortMap.removeRow(i);
		}
		
		// Entries are requested by index from 0 upward until getGenericPortMapping returns null,
		// which it does when the router answers status 500 or 713 for an index past the end.
		int i = 0;
		for(; i<Integer.MAX_VALUE; i++){
			try{
				Object[] row = getGenericPortMapping(i);
				if(row == null){
					break;
				}
				frame.modelTblPortMap.addRow(row);
			}catch(Exception e){
				// Any other failure leaves a partly filled table; nulling service makes
				// checkServiceUse disable the controls, which clears the table.
				showErrorMessage(e.getMessage());
				service = null;	// エラー時は service == null として再取得させる
				break;
			}
		}
		frame.getTblPortMap().clearSelection();
		setEnabledBtnDeletePortMap();
	}

	/**
	 * 選択項目削除処理
	 */
	void btnDeletePortMap(){
		if(service == null){
			return;
		}
		if(JOptionPane.showConfirmDialog(frame, "削除してよろしいですか？", "確認", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
			return;
		}
		// Column 0 holds the protocol string and column 1 the external port as an Integer, as
		// built by getGenericPortMapping. deletePortMapping only logs failed deletions, and the
		// refresh below shows what actually remains.
		for(int i : frame.getTblPortMap().getSelectedRows()){
			String protocol = (String)frame.modelTblPortMap.getValueAt(i, 0);
			int port = (Integer)frame.modelTblPortMap.getValueAt(i, 1);
			deletePortMapping(null, port, protocol);
		}
		btnRefresh();		
	}
	

	
	/**
	 * ポート転送追加
	 */
	void btnAddPortMap(){
		
		// UPnPルータが見つかっていない場合には終了
		if(service == null){
			return;
		}
		
		// Clears the previous entry's values and selects TCP (index 0) before the dialog is shown.
		dlg.getCmbProtocol().setSelectedIndex(0);
		dlg.getTxtPortNumber().setText("");
		dlg.getCmbClientIP().getEditor().setItem("");
		dlg.getTxtComment().setText("");
		
		// プロトコル選択にフォーカス取得イベントを発行
		FocusEvent e = new FocusEvent(dlg.getCmbProtocol(), FocusEvent.FOCUS_GAINED);
		// Posted through the event queue, so it is delivered later on the event thread to the
		// protocol combo box's focus listeners.
		Toolkit.getDefaultToolkit(). getSystemEventQueue().postEvent(e);

		dlg.setVisible(true);
	}

	/**
	 * 新規追加ボタン処理
	 */
	void btnAdd(){
		addPortMappingFromDialog(true);
	}

	/**
	 * Continue ボタン処理
	 */
	void btnAddWithoutClose(){

		// On failure the dialog stays open with the entered values so the user can correct them.
		if(!addPortMappingFromDialog(false)){
			return;
		}
		// After a successful add the dialog stays open and the port field receives a focus event;
		// when selectAll handles it, the old number is selected and can be typed over.
		FocusEvent e = new FocusEvent(dlg.getTxtPortNumber(), FocusEvent.FOCUS_GAINED);
		Toolkit.getDefaultToolkit(). getSystemEventQueue().postEvent(e);
	}
	
	/**
	 * ポートマッピング追加ダイアログで指定されている値にてマッピング追加
	 * 
	 * @param closeDlg ダイアログを閉じたい場合に true
	 * @return ポートマッピング追加処理の成否を返す
	 */
	boolean addPortMappingFromDialog(boolean closeDlg){

		/*
		 * 指定値のチェック　コメントとポート番号に不正があればエラー
		 */
		if(dlg.getTxtComment().getText().length() <= 0){
			JOptionPane.showMessageDialog(frame, "コメントを入力してください。", "設定値異常", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// Integer.MIN_VALUE marks a blank or non-numeric entry so that the range check below
		// rejects it; e.g. "80" passes, while "0", "65536" or "abc" fail.
		int port = Integer.MIN_VALUE;
		try{
			port = Integer.parseInt(dlg.getTxtPortNumber().getText().trim());
		}catch(Exception e){
			;
		}
		if(port <= 0 || port >= 65536){
			JOptionPane.showMessageDialog(frame, "ポート番号は 1 以上 65535 以下で指定してください。", "設定値異常", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		int clientPort = Integer.MIN_VALUE;
		try{
			clientPort = Integer.parseInt(dlg.getTxtPortNumClient().getText().trim());
		}catch(Exception e){
			;
		}
		// An invalid or empty internal port falls back to the external port; e.g. external 8080
		// with a blank internal field maps 8080 to 8080.
		if(clientPort <= 0 || clientPort >= 65536){
			clientPort = port;
		}
		
		String client = dlg.getCmbClientIP().getEditor().getItem().toString().trim();
		if(client.isEmpty()){
			// 未指定の場合は自ホストのアドレスを使用
			try {
				// A blank client address means this machine, resolved from the local host name.
				client = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				showErrorMessage("ローカルアドレスの取得に失敗しました。");
				return false;
			}
		}

		// Add hides the dialog before contacting the router, while Continue leaves it visible.
		dlg.setVisible(!closeDlg);	// ["Add" ボタン時の場合は非表示にする]
		// Combo index 0 is TCP; any other selection is sent as UDP.
		boolean isTCP = dlg.getCmbProtocol().getSelectedIndex() == 0 ? true : false;
		String comment = dlg.getTxtComment().getText().trim();
		
		try{		
			// A lease duration of 0 is sent as is; the UPnP IGD convention treats it as no expiry.
			addPortMapping(isTCP, port, clientPort, client, comment, 0);
			btnRefresh();
			return true;
		}catch(Exception e){
			// Router rejections arrive here as IllegalArgumentException carrying the status code
			// and description.
			showErrorMessage(e.getMessage());
		}
		return false;
	}
	
	/**
	 * 外部IP取得処理
	 */
	void btnCopyExternalIP(){

		/* コントロールポイント未取得時は処理しない */
		if(service == null){
			return;
		}

		Action action = service.getAction("GetExternalIPAddress");
		if(action == null){
			showErrorMessage("UPnP への呼び出しが存在しません。");
			return;
		}
		
		// The status code and description come from the router's failure response.
		if(!action.postControlAction()){
			showErrorMessage(String.format("外部IPアドレス取得依頼が失敗しました。[%d][%s]", action.getStatus().getCode(), action.getStatus().getDescription()));
		}else{
			Argument arg = action.getOutputArgumentList().getArgument("NewExternalIPAddress");
			if(arg == null){
				showErrorMessage("外部IPアドレスを取得できませんでした。");
			}else{
				String ip = arg.getValue();
				setTextToClipboard(ip);
				JOptionPane.showMessageDialog(frame, String.format("クリップボードにコピーしました。[IP=%s]", ip), "結果", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		// Once the action has been obtained, it is unlocked after both the success and the failure
		// branch.
		action.unlock();
	}

	/**
	 * エクスポート処理
	 */
	void btnExportCSV(){
		
		FileNameExtensionFilter fnef = new FileNameExtensionFilter("CSV File", "csv");
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(fnef);
		if(fc.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION){
			return;
		}
		File file = fc.getSelectedFile();
		
		/* マッピング先が自ノードの場合の IPアドレス出力方法を確認 */
		int i = JOptionPane.showConfirmDialog(frame, "マッピング先が自ノードの場合、\nIPアドレス欄を空にして出力しますか？", "出力方法", JOptionPane.YES_NO_CANCEL_OPTION);
		// Closing the dialog is treated like No.
		if(JOptionPane.CANCEL_OPTION == i){ return; }	// キャンセルの場合は中断
		InetAddress[] addresses = null;

		boolean sameIPempty = (i == JOptionPane.YES_OPTION ? true : false);
		try {
			InetAddress localHost = InetAddress.getLocalHost();
            // Own addresses are those the local host name resolves to, the same set the
            // constructor collects.
            addresses = InetAddress.getAllByName(localHost.getHostName());
		} catch (UnknownHostException e1) {
			showErrorMessage(e1.getMessage());
			return;
		}
		
		/* ポートマッピングの数だけループ */
		PrintWriter w = null;
		try {
			w = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			// The loop variable i is reused after holding the dialog result, which is no longer
			// needed.
			for(i=0; i<Integer.MAX_VALUE; i++){
				try{
					Object[] row = getGenericPortMapping(i);
					if(row == null){
						break;
					}

					/* 空にする指定の場合、マッピング先が自ノードのアドレスなら空にする */
					for(InetAddress address : addresses){
						// Entries whose client matches any own address get an empty third field,
						// which import later replaces with the chosen local IP.
						if(sameIPempty && row[2].equals(address.getHostAddress())){
							row[2] = "";
							break;
						}
					}

					// CSV１行分のデータ出力
					/*
					 * 第1カラム      プロトコル
					 * 第2カラム      外部ポート
					 * 第3カラム      クライアントIP
					 * 第4カラム      ローカルポート
					 * 第5カラム      コメント
					 */
					w.printf("%s,%s,%s,%s,%s\n", row);
				}catch(Exception e){
					// A router error stops the export. The return passes through finally, which
					// closes the partly written file, no success message is shown, and service is
					// reset as in btnRefresh.
					showErrorMessage(e.getMessage());
					service = null;	// エラー時は service == null として再取得させる
					return;
				}
			}
		} catch (IOException e) {
			showErrorMessage(e.getMessage());
			return;
		}finally{
			if(w != null){
				try {
					w.close();
				} catch (Exception e) {
					showErrorMessage(e.getMessage());
				}
			}
		}
		JOptionPane.showMessageDialog(frame, "CSVファイルに保存しました。", "保存完了", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * インポート処理
	 */
	void btnImportCSV(){
		
		FileNameExtensionFilter fnef = new FileNameExtensionFilter("CSV File", "csv");
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(fnef);
		if(fc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION){
			return;
		}
		File file = fc.getSelectedFile();
		
		/* IPアドレス欄が空の場合のマッピング先ローカルIPを選択可能にする *
		 * 選択がなければマッピング先は自ホストとみなす */
		DlgImportCSV dlg = new DlgImportCSV(frame);
		// The dialog is modal, so setVisible below blocks until the user picks an option, and
		// getReturnValue is read afterwards.
		dlg.setModal(true);
		
		/* ローカルIPアドレスを選択肢に追加 */
		if(localAddress != null && localAddress.length >= 1){
			for(String s : localAddress){
				dlg.getCmbDataLocalIP().addElement(s);
			}
			dlg.getCmbLocalIP().setSelectedIndex(0);
		}
		dlg.pack();
		dlg.setVisible(true);
		
		// Apart from the aborting -1 and 2, a return value of 0 deletes each external port before
		// re-adding it, and any other value only adds.
		if(dlg.getReturnValue() == -1 || dlg.getReturnValue() == 2){
			return;	// ×・Cancel ボタンの場合は中断
		}
		boolean del = (dlg.getReturnValue() == 0) ? true : false;
		String localIP = null;
		// With no selection, localIP stays null, and addPortMapping then uses the local host
		// address for rows with an empty client field.
		if(dlg.getCmbLocalIP().getSelectedIndex() >= 0){
			localIP = dlg.getCmbLocalIP().getSelectedItem().toString();
		}
		
		int i = 0;
		String[] o = null;
		BufferedReader r = null;
		int count = 0;
		try {
			r = new BufferedReader(new FileReader(file));
			String s = null;
			do{
				s = r.readLine();
				if(s == null) break;
				s = s.trim();
				// String.split drops trailing empty fields, so e.g. "TCP,80,,80," with an empty
				// comment gives four fields. Lines with fewer fields than the table has columns,
				// including blank lines, are skipped.
				o = s.split(",");
				if(o.length < frame.modelTblPortMap.getColumnCount()){
					continue;
				}
				for(i=0; i<o.length; i++){
					o[i] = o[i].trim();
				}
				boolean isTCP;
				int port;
				String client;
				int localPort;

				try{
					// Any protocol text other than TCP, ignoring case, is treated as UDP.
					isTCP = "TCP".equalsIgnoreCase(o[0]);
					port = Integer.parseInt(o[1]);
					client = o[2].toString();
					if(client == null || "".equals(client)){
						client = localIP;
					}
					localPort = Integer.parseInt(o[3]);
					
					if(del){
						// Deletion failures are only logged, so a mapping that did not exist does
						// not stop the add.
						deletePortMapping(null, port, (isTCP ? "TCP" : "UDP"));
					}
					// Only successful adds are counted; a router rejection throws
					// IllegalArgumentException, which the handler below skips without a message.
					if(addPortMapping(isTCP, port, localPort, client, o[4], 0)){
						count++;
					}
				}catch(IllegalArgumentException e){
					;	// Lines whose ports are not numbers, such as a header, are skipped like failed adds.
				}catch(Exception e){
					// Other errors, such as a missing AddPortMapping action, are shown, and
					// reading continues with the next line.
					showErrorMessage(e.getMessage());
				}
			}while(true);
		} catch (IOException e) {
			showErrorMessage(e.getMessage());
		}finally{
			if(r != null){
				try {
					r.close();
				} catch (Exception e) {
					showErrorMessage(e.getMessage());
				}
			}
		}
		JOptionPane.showMessageDialog(frame, String.valueOf(count) + "件のマッピングを追加しました。", "マッピング追加完了", JOptionPane.INFORMATION_MESSAGE);
		// The table is reloaded even after a read error, showing whatever was added up to that
		// point.
		btnRefresh();
	}
	
	// ********* その他 *********
	
	/**
	 * テキストボックス フォーカス取得時のハンドラ
	 * テキストボックス全選択
	 */
	void selectAll(FocusEvent e){
		// Focus events from components that are not text components, such as the protocol combo
		// box, are ignored.
		if(!(e.getSource() instanceof JTextComponent)){
			return;
		}
		((JTextComponent)e.getSource()).selectAll();
	}
	
	/**
	 * クリップボードへのセット
	 * @param s セットする文字列
	 */
	public static void setTextToClipboard(String s) {
		
		StringSelection ss = new StringSelection(s);
		try{
			// The selection is passed as its own owner. An unavailable system clipboard throws
			// IllegalStateException, which is only reported on standard error.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
		}catch(IllegalStateException e){
			System.err.println(new StringBuilder("クリップボードにセットできませんでした。[").append(s).append("]").toString());
		}
	}

	private void showErrorMessage(String mes){
		JOptionPane.showMessageDialog(frame, mes, "エラー", JOptionPane.ERROR_MESSAGE);
	}

	// ********* コールバック *********
	
	@Override
	public void deviceAdded(Device dev) {
		// Runs on a control point thread. A new device is used only while no service is stored,
		// and later devices are ignored until an error resets service to null. The name is cleared
		// again when the device has no such service, so the title keeps saying no router was
		// found.
		if(service == null){
			findDeviceName = dev.getFriendlyName();
			service = findService(dev);
			if(service == null) findDeviceName = null;
		}
	}

	@Override
	public void deviceRemoved(Device dev) {
		// Removal is ignored; a vanished router is noticed only when a later action fails and
		// resets service.
		;
	}

	/**
	 * devListをdevの子孫も含め再帰探索し Wan関連機器を見つけた場合に帰る
	 * @param dev デバイス
	 * @return WANサービス
	 */
	private Service findService(Device dev){
		
		// デバイスのサービスリストをチェック　WANサービスが含まれていれば返す
		Service s = checkService(dev);
		// Depth-first: the device itself is checked before its embedded devices, and the first
		// match in list order wins.
		if(s != null){
			return s;
		}
		
		// サービスリストに含まれていない場合には子デバイスリストを再帰探索
		DeviceList devList = dev.getDeviceList();						// 存在する場合は子機器が存在する
		if(devList == null || devList.isEmpty()){
			return null;
		}
		
		for(Object o : devList){
			Device d = (Device)o;
			s = findService(d);
			if(s != null){
				return s;
			}
		}
		return null;
	}
	
	/**
	 * サービス検索
	 * 指定したデバイスのサービスリストをチェック　
	 * WANサービスが含まれていれば返す
	 * @param d デバイス
	 * @return 見つかった場合 UPnP サービス null はまだ見つかっていない場合
	 */
	private Service checkService(Device d){
		
		// WAN connection devices of any version qualify; the IP connection service is tried before
		// the PPP one.
		if(!d.getDeviceType().startsWith("urn:schemas-upnp-org:device:WANConnectionDevice:")){
			return null;
		}

		// 機器により有無が異なるので順に見てみる
		Service s = null;
		s = d.getService("urn:schemas-upnp-org:service:WANIPConnection:1");
		if(s != null){
			return s;
		}

		// WAN が PPP 接続の場合がある
		s = d.getService("urn:schemas-upnp-org:service:WANPPPConnection:1");
		if(s != null){
			return s;
		}
		
		// GetGenericPortMappingEntryが実装されているかまでは未確認
		
		return null;
	}
	
	/**
	 * UPnPポートマッピング配列を取得
	 * @param offset 取得するエントリのインデックス
	 * @return 要素数5の配列 {プロトコル, 外部ポート, クライアントIP, 内部ポート, インフォ} エントリが無い場合は null
	 * @throws IllegalStateException GetGenericPortMappingEntry Action の取得に失敗した場合
	 * @throws IllegalArgumentException GetGenericPortMappingEntry Action の Post に失敗した場合
	 */
	private Object[] getGenericPortMapping(int offset){
		
		// UPnPポートマッピング取得
		Action action = service.getAction("GetGenericPortMappingEntry");
		if(action == null){
			throw new IllegalStateException("GetGenericPortMappingEntry Action 取得失敗");
		}
		// The index is the position in the router's mapping list, starting at 0.
		action.setArgumentValue("NewPortMappingIndex", offset);
		if(!action.postControlAction()){
			final int code = action.getStatus().getCode();
			String desc = action.getStatus().getDescription();
			// Statuses 500 and 713 mean there is no entry at this index, which ends the listing in
			// callers; any other failure is thrown.
			action.unlock();
			switch(action.getStatus().getCode()){
			case 500:	// May be "Invalid Action"
			case 713:	// SpecifiedArrayIndexInvalid
				return null;
			}
            throw new IllegalArgumentException(String.format("GetGenericPortMappingEntry Action の Post に失敗 [%d][%s]\n", code , desc));
        }
		// The external port is stored as an Integer, which btnDeletePortMap casts back; the other
		// four values stay strings as received, including the internal port.
		Object[] entry = new Object[]{
				action.getArgument("NewProtocol").getValue(),
				action.getArgument("NewExternalPort").getIntegerValue(),
				action.getArgument("NewInternalClient").getValue(),
				action.getArgument("NewInternalPort").getValue(),
				action.getArgument("NewPortMappingDescription").getValue()
		};
		action.unlock();
		
		return entry;
	}
	
	/**
	 * UPnPポートマッピング追加
	 * @param isTCP TCP の場合 true
	 * @param externalPort 外部ポート番号
	 * @param internalPort 内部ポート番号
	 * @param internalClient 内部クライアントIPアドレス null の場合にはコンピュータ名からアドレスを取得
	 * @param description マッピング種類など 補足説明
	 * @param leaseDuration 有効時間 0 以下の場合は 0 を指定
	 * @return Post の成否
	 * @throws IllegalStateException AddPortMapping Action の取得に失敗した場合
	 * @throws IllegalArgumentException AddPortMapping Action の Post に失敗した場合
	 */
	private boolean addPortMapping(boolean isTCP, int externalPort, int internalPort, String internalClient, String description, int leaseDuration){
		// UPnPポートマッピング追加
		Action action = service.getAction("AddPortMapping");
		if(action == null){
			throw new IllegalStateException("AddPortMapping の Action 取得失敗");
		}

		// An empty remote host means the mapping applies to traffic from any external address.
		action.setArgumentValue("NewRemoteHost", "");
		action.setArgumentValue("NewExternalPort", externalPort);						// 外部ポート
		try {
			// A null client falls back to the local host address; if that cannot be resolved, the
			// call returns false without posting.
			action.setArgumentValue("NewInternalClient", (internalClient != null ? internalClient : InetAddress.getLocalHost().getHostAddress()));
		} catch (UnknownHostException e) {
			action.unlock();
			e.printStackTrace();
			return false;
		}
		action.setArgumentValue("NewInternalPort", internalPort);						// 内部ポート
		action.setArgumentValue("NewProtocol", (isTCP ? "TCP" : "UDP"));							// プロトコル
		action.setArgumentValue("NewPortMappingDescription", (description == null ? "" : description));	// コメント
		// New mappings are always created enabled.
		action.setArgumentValue("NewEnabled", "1");
		// Negative lease durations are sent as 0; e.g. -5 becomes 0.
		action.setArgumentValue("NewLeaseDuration", (leaseDuration <= 0 ? 0 : leaseDuration));	// 有効時間
		
		boolean ret = action.postControlAction();
		if(!ret){
            // Failure is reported by throwing, so false is returned only from the address lookup
            // above.
            throw new IllegalArgumentException(String.format("AddPortMapping Action の Post に失敗 [%d][%s]\n", action.getStatus().getCode(), action.getStatus().getDescription()));
        }
		action.unlock();
		return ret;
	}
	

	/**
	 * ポートマッピング削除
	 * @param remoteHost 対象IPアドレス "" または null 指定
	 * @param externalPort ポート番号
	 * @param protocol プロトコル TCP/UDP
	 * @return Action の取得または Post に失敗した場合 false
	 */
	private boolean deletePortMapping(String remoteHost, int externalPort, String protocol){

		/* DeletePortMapping Action を取得 */
		final String strDeletePortMapping = "DeletePortMapping";
		Action action = service.getAction(strDeletePortMapping);
		if(action == null){
			System.out.println( strDeletePortMapping + " Action 取得失敗");
			return false;
		}

		/* Action を発行し、結果を取得 */
		action.setArgumentValue("NewRemoteHost", (remoteHost == null ? "" : remoteHost));
		action.setArgumentValue("NewExternalPort", externalPort);
		action.setArgumentValue("NewProtocol", protocol);
		boolean ret = action.postControlAction();
		if(!ret){
            // Failures are only logged to standard error; callers decide whether to check the
            // return value.
            System.err.printf( strDeletePortMapping + " Action の Post に失敗 [%d][%s]\n", action.getStatus().getCode(), action.getStatus().getDescription());
        }
		action.unlock();
		return ret;
	}
	
	/**
	 * タイトル設定
	 */
	private void setTitle(){
		// Shows the found device's friendly name in parentheses after the title, or a "router not
		// found" note while findDeviceName is null.
		frame.setTitle(String.format("%s (%s)", TITLE, (findDeviceName == null ? "ルータが見つかりません" : findDeviceName)));
	}
	
	/**
	 * タイトル更新
	 */
	private AtomicInteger titleRenewCount = new AtomicInteger(TITLE_RENEW_COUNT);
	
	/**
	 * UPnPのサービスにアクセス可能かチェックする
	 */
	private void checkServiceUse(){
		// isUse remembers the last state posted to the UI, so setEnabled and setTitle run only
		// when service changes between null and non-null, not on every 100 ms poll.
		boolean isUse = false;
		while(!Thread.interrupted()){
			boolean b = service == null ? false : true;
			if(isUse != b){
				isUse = b;
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						setEnabled(b);
						setTitle();
					}
				});
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
			// titleRenewCount drops by one per poll from TITLE_RENEW_COUNT. Once it reaches 0 it
			// stays there until btnRefresh sets it again, so the delayed title update happens once
			// per search, starting with the one after start-up.
			if(titleRenewCount.get() < 1){
				continue;
			}
			if(titleRenewCount.decrementAndGet() <= 0){
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						setTitle();
						if(!b){	// ルータ未取得時は再検索ボタンを再度有効化
							frame.getBtnRefresh().setEnabled(true);
						}
					}
				});
			}
		}
	}
	
	/**
	 * エントリポイント
	 * @param args 不要
	 */
	public static void main(String[] args) {
		// Everything starts from the constructor; the frame appears once the event thread runs the
		// posted setVisible.
		new MainFrameImpl();
	}
}
