/*
 * Keeps a five-entry local high-score table in the record store "score", takes a player name for a
 * new score, and asks a score server for an online ranking or a rendered picture, then shows the
 * result on a full-screen canvas. The public entry points submitScore, viewRanking and startUpload
 * set the screen number and start a thread on this object. Its run loop repaints, acts on the last
 * key and moves between screens through the shared field screen, which paint also reads. Network
 * steps run on that thread: fetchText gets an SMS header and number, sendSms sends the text
 * message, then postUntilDone, requestAndRead and httpPost make the HTTP request, and parseRanking
 * fills displayLines. The constructor must run first, because it loads names, scores, nickname and
 * timestamp from records 1 to 5 and the upload flag from the store "lxx".
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class is its own Runnable: every entry point starts a new thread on this instance, and that
 * thread's loop ends when running becomes false.
 */
public final class ScoreCanvas extends FullCanvas implements CommandListener,
        Runnable {
	// 各显示界面的编号
	private static final int mainmenuscreen = 0;
	private static final int inputnamescreen = 1;
	private static final int connectingWaitScreen = 2;
	private static final int connectingScreen = 3;
	private static final int rankingscreen = 4;
	/**
	 * Screen numbers are not contiguous, and the network-failure screen is the literal 15 in both
	 * paint and run.
	 */
	private static final int nohistoryscreen = 8;
	private static final int picturewaitconnectScreen = 13;
	private static final int picturescreen = 14;

	/**
	 * Static, so it is shared by every instance; loadFreeFlag reads it from the store "lxx" and
	 * saveFreeFlag writes it back.
	 */
	public static boolean hasUploaded; // 为true时表示已显示过联网排名
	private static Font font = Font.getDefaultFont(); // 取得默认字体
	private String postData; // 查询排名时提交给页面的数据
	private String smsNumber; // 发送短信的号码
	private TextField nameField; // 姓名输入对话框中输入名字的文本框
	private TextField inputField; // 菜单状态为2时读取的文本框
	private int menuState; // 当前对话框的状态编号
	/**
	 * 1-based slot for the new score; scores.length + 1 means the score ranks below every stored
	 * entry.
	 */
	private int insertIndex; // 将用户插入的游戏高分的合适的位置，用于保存记录
	private Form nameForm; // 输入用户名的对话框
	private String[] displayLines; // 显示出来的联网后的所有成绩
	/**
	 * keyPressed writes these two fields and run reads them; run resets both to 0 after each pass,
	 * so one key press is handled at most once.
	 */
	private int gameAction; // 记录用户的类动作，比如上下左右键
	private int keyCode; // 记录用户按下的键
	private String smsHeader; // 短信内容的开头部分，从短信信息文件读取
	public String saveData; // 发送给页面时带的姓名等信息
	public Image responseImage; // 页面返回的图片
	private String responseText; // 排名页面返回的所有信息
	private boolean uploadPhase; // 是否处于上传阶段
	private int gameId; // 游戏id
	private int gameScore; // 游戏的积分分数
	private int rowHeight; // 玩家排名之间的行间距，排名中显示玩家昵称和积分占用的一行的高度
	private boolean onlineMode; // 当是true时为联网排名显示模式
	private String downloadPath; // 获取成绩和排名的时候要用的
	private String gameCode; // 是发短信的时候用到
	private String gameKey; // 发短信时附带的游戏密钥
	private String smsBody; // 短信内容
	private boolean running; // 说明游戏线程是否在执行
	private int xOffset; // 联网排名的横向偏移量
	private int highlightColor; // 标题和排名行的颜色
	/**
	 * Starts at 5 and becomes 6 when a score too low for the table is shown as an extra row;
	 * removeRow brings it back to 5.
	 */
	private int entryCount; // 成绩排名里显示的行数
	private int maxEntries; // 最大显示名字数目
	/**
	 * Index of the last online row that paint draws, so paint shows onlineCount + 1 rows, each
	 * taken from three consecutive displayLines entries.
	 */
	private int onlineCount; // 联网排名显示的行数
	/**
	 * These arrays are replaced rather than resized by addName, removeLastName, addScore and
	 * removeLastScore, so their length follows entryCount.
	 */
	private String[] names; // 玩家姓名，需要序列化保存
	private String[] scores; // 玩家成绩，需要序列化保存
	private Command okButton; // 姓名窗口中的确定菜单按钮
	private Command cancelButton; // 姓名窗口中的取消菜单按钮
	private boolean uploadMode; // 是上传模式还是排名显示模式
	private Display display; // 用于切换界面的Display对象
	private Displayable returnTo;// 绘图的游戏场景
	private HttpConnection connection; // HTTP连接对象
	private OutputStream outStream; // HTTP连接的输出流
	private InputStream inStream; // HTTP连接的输入流
	public String host; // 重定向的主机域名
	public String redirectUrl; // 重定向到的URL
	private int buttonHeight; // 按钮的高度

	private int rowsPerPage; // 本地排名或联网排名一屏显示的行数
	private boolean submitted; // 告诉主循环短信是否发送成功
	private boolean neverUploaded; // 没有上传过记录时为true

	/**
	 * tick grows by one on every pass of run, and paint uses tick % 3 to move the page arrows by 0
	 * to 2 pixels.
	 */
	private int page, tick; // page表示本地排名或是联网排名的页数，tick用于改变箭头的位置以形成动画效果
	public int screen; // 当前显示的界面编号
	private int width, height; // 用户可见屏幕的宽度和高度
	private String nickname; // 保存在本地记录里的用户名
	/**
	 * Created once on the first run and stored in record 4; it is sent both in the SMS body and as
	 * the mc parameter of the HTTP request.
	 */
	private long timestamp; // 时间戳
	private boolean useIntranet; // 为true时通过10.0.0.172网关代理连接
	private String gateway = System.getProperty("score.gateway", "10.0.0.172:80"); // 网关的主机和端口，可用系统属性score.gateway指向别的主机
	private boolean canInsert; // 玩家本次积分是否可以插入到排名表中
	private String freeSmsInfoPath; // 获取免费版短信信息的路径
	private String paySmsInfoPath; // 获取计费版短信信息的路径
	private boolean useFreeSmsInfo; // 是否读取免费版短信信息
	public String pictureUploadPath; // 上传图片的页面路径
	public boolean busy; // 为true时处于图片上传流程
	public String picData; // 要上传的图片数据
	/**
	 * Loop flag for postUntilDone; requestAndRead clears it when a reply is complete or a
	 * connection fails.
	 */
	public boolean keepTrying; // 页面返回的数据不完整时继续重试
	public String[] statusLines = new String[10]; // 调试状态信息
	public int smsSteps; // 判断发短信的步骤成功数目

	static {
		font.getHeight(); // 初始化本类用到的字体
	}

	/**
	 * 构造得到游戏历史记录和向网站上传数据的可视化界面结果列表
	 * 
	 * @param display
	 *            用于切换界面的Display对象
	 * @param returnTo
	 *            保存游戏主界面
	 */
	public ScoreCanvas(Display display, Displayable returnTo) {
		rowHeight = 45;
		onlineMode = false;
		downloadPath = "/scorewithprize/download.aspx";
		gameCode = "YOUR_GAME_CODE";
		gameKey = "YOUR_GAME_KEY";
		smsBody = "";
		running = true;
		xOffset = 0;
		highlightColor = 0xcbd8f2; // 标题和排名行的颜色

		entryCount = 5;
		maxEntries = 5;
		onlineCount = 5;
		names = new String[entryCount];
		scores = new String[entryCount];

		okButton = new Command("确定", Command.BACK, 1);
		cancelButton = new Command("取消", Command.BACK, 1);
		uploadMode = false;
		connection = null;
		outStream = null;
		inStream = null;
		host = "www.scoreserver.example:80";
		redirectUrl = null;
		buttonHeight = font.getHeight() + 4; // 按钮高度为字体高度加上4个象素宽
		rowsPerPage = 0;

		submitted = false; // 短信发送成功后为true
		neverUploaded = false; // 没有上传记录时为true

		page = 0;
		tick = 0;
		screen = mainmenuscreen; // 显示成绩列表
		useIntranet = true; // 通过网关代理连接
		canInsert = false; // 游戏结束后默认是不能放入排名表

		freeSmsInfoPath = "/scorewithprize/FreeSMSInfo.txt";
		paySmsInfoPath = "/scorewithprize/PaySMSInfo.txt";
		useFreeSmsInfo = true;
		pictureUploadPath = "/Mcastle/BuildPicture.aspx";
		busy = false;
		picData = null;
		keepTrying = true;
		smsSteps = 0;
		font.getHeight();
		for (int i = 0; i < 10; i++) {
			statusLines[i] = "_";
		}
		this.display = display;
		this.returnTo = returnTo;
		this.width = getWidth();
		this.height = getHeight();
		// Rows of the score list that fit between the title and the buttons; for example, a height
		// of 208 gives (208 - 60) / 45 = 3 rows per page.
		rowsPerPage = (height - 60) / rowHeight;

		// Called before the record store is read, because the else branch below uses hasUploaded
		// to set neverUploaded.
		loadFreeFlag();
		// 取得玩家游戏记录
		try {
			// A new store gets records in this order, so their IDs are 1 to 5: nickname as UTF,
			// gameKey bytes, all names then all scores as UTF, the timestamp as decimal text, and
			// a table of lengths.
			RecordStore recordData = RecordStore.openRecordStore("score", true);
			if (recordData.getNumRecords() <= 0) { // 如果先前没有分数记录，第一次玩这款游戏
				neverUploaded = true;
				this.nickname = "";
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try {
					dos.writeUTF(nickname);
					dos.close();
					baos.close();
					byte[] data = baos.toByteArray();
					recordData.addRecord(data, 0, data.length);
				} catch (IOException ioe) {
				}

				byte[] byteArray = this.gameKey.getBytes();
				recordData.addRecord(byteArray, 0, byteArray.length);

				// 写入空的排名数据
				int i;
				for (i = 0; i < this.names.length; i++) {
					this.names[i] = "无数据";
				}
				for (i = 0; i < this.scores.length; i++) {
					this.scores[i] = "0";
				}
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				try {
					for (i = 0; i < this.names.length; i++) {
						dos.writeUTF(names[i]);
					}
					for (i = 0; i < this.names.length; i++) {
						dos.writeUTF(scores[i]);
					}
					dos.close();
					baos.close();
					byte[] data = baos.toByteArray();
					try {
						recordData.addRecord(data, 0, data.length);
					} catch (RecordStoreNotOpenException error) {
					} catch (RecordStoreException RE) {
					}
				} catch (IOException ioe) {
				}
				
				timestamp = System.currentTimeMillis();
				// 保存时间戳和各记录的字符个数
				String strTimestamp = String.valueOf(timestamp);
				byteArray = strTimestamp.getBytes();
				recordData.addRecord(byteArray, 0, byteArray.length);

				// Length table: byte 0 is the nickname length, byte 1 the key length, then one
				// name-length and one score-length byte for each entry, and the last byte is the
				// timestamp length. With 5 entries this is 13 bytes, and the timestamp length is
				// at index 12.
				byteArray = new byte[3 + names.length * 2];
				byteArray[0] = (byte) nickname.length();
				byteArray[1] = (byte) gameKey.length();
				byteArray[3 + names.length * 2 - 1] = (byte) strTimestamp
						.length();
				for (i = 0; i < names.length; i++) { // 保存每个玩家姓名和积分的字符个数
					byteArray[2 + 2 * i] = (byte) (names[i].length());
					byteArray[2 + 2 * i + 1] = (byte) (scores[i].length());
				}
				recordData.addRecord(byteArray, 0, byteArray.length); // 保存
			} else {
				// On later runs this depends only on the saved flag, so a player who has never
				// seen an online ranking still gets nohistoryscreen when trying to view one.
				neverUploaded = !hasUploaded;
				// 第5条记录包含最后一记录的字符个数，只为了取回时间戳用
				byte[] byteArray = recordData.getRecord(5);
				// The timestamp text in record 4 is cut to this many characters before it is
				// parsed.
				int lastRecordChars = byteArray[byteArray.length - 1];

				// 读取保存的用户名
				try {
					byteArray = recordData.getRecord(1);
					ByteArrayInputStream bais = new ByteArrayInputStream(
							byteArray);
					DataInputStream dis = new DataInputStream(bais);
					nickname = dis.readUTF();
					bais.close();
					dis.close();
				} catch (InvalidRecordIDException e) {
				} catch (RecordStoreNotOpenException f) {
				} catch (RecordStoreException RS) {
				}

				byteArray = recordData.getRecord(2); // 不需要其中的信息，只是读掉

				// 读出时间戳
				byteArray = recordData.getRecord(4);
				// If parsing throws, the outer catch stops here, and the names and scores below
				// are not read.
				timestamp = Long.parseLong(new String(byteArray).substring(
						0, lastRecordChars));

				// 取回姓名和积分记录
				try {
					byteArray = recordData.getRecord(3);
					ByteArrayInputStream bais = new ByteArrayInputStream(
							byteArray);
					DataInputStream dis = new DataInputStream(bais);
					for (int i = 0; i < names.length; i++) {
						names[i] = "";
						names[i] = dis.readUTF();
					}
					for (int i = 0; i < scores.length; i++) {
						scores[i] = "";
						scores[i] = dis.readUTF();
						scores[i] = scores[i].trim();
					}
					bais.close();
					dis.close();
				} catch (InvalidRecordIDException e) {
				} catch (RecordStoreNotOpenException f) {
				} catch (RecordStoreException RS) {
				}
			}
			recordData.closeRecordStore();
		} catch (Exception e) {
		}
		statusLines[6] = "" + timestamp;
	}

	// 保存是否已显示过联网排名的标志
	private static void saveFreeFlag() {
		try {
			RecordStore recordData = RecordStore.openRecordStore("lxx", true);
			byte[] bb = new byte[2];
			// Byte 0 is written as 0 when an online ranking has been shown, which is the value
			// loadFreeFlag treats as true.
			bb[0] = (byte) (hasUploaded ? 0 : 1);
			bb[1] = 0;
			// Uses setRecord on ID 1, which loadFreeFlag creates when the store is empty.
			recordData.setRecord(1, bb, 0, bb.length);
			recordData.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// 通知游戏界面有结果返回
	private void markResultPending() {
		// Called on every path that hands the display back to returnTo; clearing busy means a
		// later submitScore or viewRanking does not take the picture branches.
		GameCanvas.resultPending = true;
		this.busy = false;
	}

	// 把一个字符按UTF-8编码成%XX、%XX%XX或%XX%XX%XX的形式
	private String urlEncodeChar(char source) {
		// Builds all three bytes of a 3-byte UTF-8 sequence, then replaces the last one or two
		// bytes for shorter code points. For example, 'A' (0x41) gives "%E0%80%41", é (0xE9) gives
		// "%E0%C3%A9", and U+4E2D gives "%E4%B8%AD".
		int charIntValue = source;
		int byte1, byte2, byte3;
		byte3 = charIntValue & 0x3F | 0x80;
		byte2 = (charIntValue >> 6 & 0x3F) | 0x80;
		byte1 = (charIntValue >> 12 & 0x0F) | 0xE0;
		if (charIntValue < 0x800) { // 两个字节
			byte2 = charIntValue >> 6 | 0xC0;
		}
		if (charIntValue < 0x80) { // 一个字节
			byte3 = charIntValue;
		}
		String url = "";
		url = url + '%' + toHexDigit(byte1 >> 4);
		url = url + toHexDigit(byte1 & 0x0F) + '%';
		url = url + toHexDigit(byte2 >> 4);
		url += toHexDigit(byte2 & 0x0F) + '%';
		url = url + toHexDigit(byte3 >> 4);
		url += toHexDigit(byte3 & 0x0F);
		// Each "%XX" is 3 characters, so dropping 6 or 3 removes the unused leading bytes: "%41"
		// for 'A', "%C3%A9" for é.
		return url.substring(charIntValue < 0x80 ? 6 : charIntValue < 0x800 ? 3 : 0); // 去掉多余的字节
	}

	// 从玩家名字列表末尾删除最后一个元素
	private void removeLastName() {
		// Keeps every element except the last; it is called only from removeRow, so the array
		// always has more than five elements here.
		String[] temp = new String[names.length - 1];
		System.arraycopy(this.names, 0, temp, 0, temp.length);
		this.names = new String[temp.length];
		System.arraycopy(temp, 0, this.names, 0, temp.length);
	}

	/**
	 * Draws a small triangle of pixel rows 1, 3, 3 and 5 wide, with its tip at (x, y), widening
	 * downward when pointUp is true and upward otherwise.
	 */
	private static void drawArrow(int x, int y, Graphics g, boolean pointUp) {
		if (pointUp) {
			g.fillRect(x, y, 1, 1);
			g.fillRect(x - 1, y + 1, 3, 1);
			g.fillRect(x - 1, y + 2, 3, 1);
			g.fillRect(x - 2, y + 3, 5, 1);
		} else {
			g.fillRect(x, y, 1, 1);
			g.fillRect(x - 1, y - 1, 3, 1);
			g.fillRect(x - 1, y - 2, 3, 1);
			g.fillRect(x - 2, y - 3, 5, 1);
		}
	}

	/**
	 * The box is centred on x and is the text width plus 2 wide; the text is drawn from y with its
	 * top aligned there.
	 */
	private void drawButton(int x, int y, String str, Graphics g) {
		g.setColor(0x122c71);
		g.fillRect(x - font.stringWidth(str) / 2 - 1, y - 1, font.stringWidth(str) + 2,
				buttonHeight);
		g.setColor(0xffffff);
		g.drawRect(x - font.stringWidth(str) / 2 - 1, y - 2, font.stringWidth(str) + 2, buttonHeight);
		g.drawString(str, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	// 增加指定的玩家名称
	private void addName(String name) {
		// Adds the name as a new last element, growing the array by one.
		String[] temp = new String[names.length + 1];
		String[] add = { name };
		System.arraycopy(names, 0, temp, 0, temp.length - 1);
		System.arraycopy(add, 0, temp, temp.length - 1, 1);
		this.names = new String[temp.length];
		System.arraycopy(temp, 0, this.names, 0, temp.length);
	}

	/**
	 * Repeats requestAndRead until keepTrying is cleared. A score reply of 40 characters or fewer
	 * leaves keepTrying set, so the same request is sent again.
	 */
	private void postUntilDone(String urlPath, String postData) {
		// 页面返回的数据不完整时再次请求，出错时转到网络连接失败界面
		keepTrying = true;
		do {
			try {
				requestAndRead(urlPath, postData);
			} catch (Exception e) {
				// The exception text is split into three thirds for statusLines 2 to 4, and screen
				// 15 tells run that the request failed.
				statusLines[2] = e.toString().substring(0,
						e.toString().length() / 3);
				statusLines[3] = e.toString().substring(
						e.toString().length() / 3, e.toString().length() * 2 / 3);
				statusLines[4] = e.toString().substring(
						e.toString().length() * 2 / 3, e.toString().length());
				keepTrying = false;
				screen = 15;
			}
		} while (keepTrying);
	}

	private void removeRow() {
		// Removes the extra "你本次积分" row added when a score does not qualify; the guard never lets
		// the table shrink below five entries.
		if (this.entryCount > 5) {
			this.entryCount--;
			removeLastName();
			removeLastScore();
		}
	}

	// 发送请求并读取页面返回的数据
	private void requestAndRead(String urlPath, String postData)
			throws IOException {
		// Closes anything left open by an earlier request before opening a new connection.
		try {
			closeStreams();
		} catch (Exception e) {
		}
		try {
			// httpPost returns true after a 302 reply and has already set redirectUrl to the new
			// path and host to the new host, so the loop reopens the connection there. Any
			// exception ends the request with the failure screen.
			try {
				// 如果url有重定向继续取，直到没有重定向
				while (httpPost(urlPath, postData)) {
					closeStreams();
					urlPath = redirectUrl;
				}
			} catch (Exception e) {
				keepTrying = false;
				screen = 15;
				return;
			}

			// Before the SMS step finishes, the request is only sent and the reply is not read.
			if (screen == connectingWaitScreen && uploadPhase == false) {
				keepTrying = false;
				return; // 短信尚未发送成功时不读取返回信息
			}

			statusLines[9] = "" + inStream.available();

			int data;
			int responseLength;
			responseLength = 0;
			ByteArrayOutputStream databuf = new ByteArrayOutputStream();
			// Reads the body one byte at a time until end of stream, counting the bytes into
			// responseLength.
			while ((data = inStream.read()) != -1) {
				databuf.write(data);
				responseLength = responseLength + 1;
			}

			byte[] recvData = databuf.toByteArray();

			// Only the score screens keep the reply text, decoded as UTF-8. A reply longer than 40
			// characters counts as complete.
			if ((screen == connectingWaitScreen && uploadPhase == true)
					|| screen == connectingScreen) {
				responseText = new String(recvData, 0, responseLength,
						"UTF-8");
				if (responseText.length() > 40)
					keepTrying = false;
			}

			// On the picture screen the body is decoded as an image. If the data is not an image,
			// createImage throws, and postUntilDone shows screen 15.
			if (screen == picturewaitconnectScreen) {
				responseImage = Image.createImage(recvData, 0,
						recvData.length);
				if (responseImage != null) {
					keepTrying = false;
					screen = picturescreen;
				}
			}
		} finally {
			try {
				closeStreams();
			} catch (Exception e) {
			}
		}
	}

	// 关闭所有的流对象
	private void closeStreams() throws IOException {
		// Each field is set to null after it is closed, so calling this again has no effect.
		if (inStream != null) {
			inStream.close();
			inStream = null;
		}
		if (outStream != null) {
			outStream.close();
			outStream = null;
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	private boolean sendSms() {
		// Reports success only if opening, building and sending the message and closing the
		// connection all complete. Any Throwable, including a refused permission, returns false.
		boolean result = true;
		String dest = "sms://" + this.smsNumber;
		MessageConnection clientConn = null;
		// 发短信
		try {
			clientConn = (MessageConnection) Connector.open(dest);
			// smsSteps counts the steps completed across calls, and each successful send adds 4.
			smsSteps++;
			TextMessage txt = (TextMessage) clientConn
					.newMessage("text");
			smsSteps++;
			txt.setAddress(dest);
			txt.setPayloadText(this.smsBody);
			smsSteps++;
			clientConn.send(txt);
			smsSteps++;
		} catch (Throwable e) {
			result = false;
		}
		if (clientConn != null) {
			try {
				clientConn.close();
			} catch (IOException e) {
				result = false;
			}
		}
		return result;
	}

	// 打开连接并发送数据，返回true表示需要重定向
	private boolean httpPost(String urlPath, String postData) throws IOException {
		// Through the gateway, the upload-phase score request and the ranking query send postData
		// as a GET query string, with the real host in X-Online-Host. Every other request is a
		// POST to the gateway with postData in the body. Without the gateway, the request is a
		// POST straight to the score host.
		if (useIntranet) {
			if (screen == connectingWaitScreen && uploadPhase == true
					|| screen == connectingScreen) {
				this.connection = (HttpConnection) Connector
						.open("http://" + gateway + urlPath + "?" + postData,
								Connector.READ_WRITE, true);
				connection.setRequestMethod(HttpConnection.GET);
				connection.setRequestProperty("X-Online-Host", host);
			} else {
				this.connection = (HttpConnection) Connector
						.open("http://" + gateway + urlPath,
								Connector.READ_WRITE, true);
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("X-Online-Host", host);
			}
		} else {
			this.connection = (HttpConnection) Connector.open(
					"http://www.scoreserver.example:80" + urlPath,
					Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
		}
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Pragma", "no-cache");

		// The output stream is opened in both modes but written only for POST, then closed before
		// the reply is read.
		this.outStream = this.connection.openOutputStream(); // 打开输出流
		if (!(screen == connectingWaitScreen && uploadPhase == true
				|| screen == connectingScreen)) {
			outStream.write(postData.getBytes());
		}
		try {
			outStream.close(); // 发送完数据
		} catch (IOException e) {
		}
		this.outStream = null;

		this.inStream = this.connection.openInputStream(); // 打开输入流
		// The response code is read after the input stream is opened, and only 302 is treated
		// specially.
		int r = this.connection.getResponseCode();
		boolean redirect;

		// 302表示 URL redirection
		if (r == 302) {
			redirectUrl = connection.getHeaderField("Location").trim();
			host = redirectUrl.substring(0, 7);
			host = redirectUrl.substring(7, redirectUrl.length()); // 减去"http://"
			int firstSlash = host.indexOf("/");
			host = redirectUrl.substring(7, 7 + firstSlash);
			redirectUrl = redirectUrl.substring(7 + firstSlash,
					redirectUrl.length());
			statusLines[3] = "3";
			redirect = true;
		} else {
			if (this.uploadPhase == true) {
				statusLines[5] = new StringBuffer().append(r).toString();
			}
			redirect = false;
		}
		return redirect;
	}

	// 增加指定的成绩记录
	private void addScore(String score) {
		// Adds the score as a new last element, the same way addName does.
		String[] temp = new String[scores.length + 1];
		String[] add = { score };
		System.arraycopy(scores, 0, temp, 0, temp.length - 1);
		System.arraycopy(add, 0, temp, temp.length - 1, 1);
		this.scores = new String[temp.length];
		System.arraycopy(temp, 0, this.scores, 0, temp.length);
	}

	private String urlEncode(String chars) {
		String source = "";
		char[] cs = chars.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int code = cs[i];
			// Only letters, digits, '-', '.' and '~' are kept as they are, and everything else is
			// percent-encoded. For example, "Tom 1" becomes "Tom%201", and '_' becomes "%5F", so a
			// nickname cannot add a field separator to the SMS body.
			if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.~".indexOf(code) < 0) {
				source = source + urlEncodeChar(cs[i]);
			} else {
				source = source + cs[i];
			}
		}
		return source;
	}

	// 把0到15的数转变为16进制字符
	private static String toHexDigit(int n) {
		String result = "";
		// Takes n % 16; values 10 to 15 become the characters 'A' to 'F'. For example, 12 gives
		// "C".
		switch (n % 16) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			result += (n % 16);
			break;
		case 10:
			result += (char) 65;
			break;
		case 11:
			result += (char) 66;
			break;
		case 12:
			result += (char) 67;
			break;
		case 13:
			result += (char) 68;
			break;
		case 14:
			result += (char) 69;
			break;
		case 15:
			result += (char) 70;
			break;
		}
		return result;
	}

	/**
	 * 解析页面返回的排名结果，写入displayLines[]数组中
	 * 
	 * @param ranks
	 *            排名数据字符串
	 */
	private void parseRanking(String ranks) {
		// Walks the reply once. After the first colon and the first '|', it collects the best
		// score; after the second colon, it collects the best rank while one '|' has been seen and
		// the current rank after the second '|'. Empty input changes nothing, so displayLines
		// keeps its previous content.
		if (ranks.length() != 0) {
			char[] chars = ranks.toCharArray();
			int colons = 0; // 冒号出现的次数，最多计到3
			int verticalBars = 0; // 垂直线的数目
			String maxScore = "";
			String bestRank = "";
			String curRank = "";
			String rankList = ""; // 第三个冒号之后的排名列表
			int h = 0;
			for (int i = 0; i < chars.length; i++) {
				// A 'P' with a colon two places later is skipped along with those three
				// characters, and it also stops later text from entering rankList.
				if (chars[i] == 80 && chars[i + 2] == 58) { // 如果返回串有PT:，就跳过,P对应ASCII为80，冒号为58
					h = 1;
					i += 3;
				}

				if (chars[i] == 82 && chars[i + 2] == 58) { // R后隔一个字符是冒号时跳过这三个字符
					i += 3;
				}

				// Only the first three colons are counted; after the third, one more character is
				// skipped, and everything after that is the rank list.
				if (chars[i] == 58 && colons < 3) { // 冒号58
					colons++;
					if (colons == 3) {
						i++;
					}
				}

				if (chars[i] == 124) { // 竖线124
					verticalBars++;
				}

				// 不把分隔符和P、T、冒号、回车换行写入
				if (chars[i] != 124 && chars[i] != 58 && chars[i] != 80
						&& chars[i] != 84 && chars[i] != 10 && chars[i] != 13) {
					// Field characters are collected only when they are not '|', ':', 'P', 'T', CR
					// or LF.
					if (colons == 1 && verticalBars == 1) {
						maxScore = maxScore + chars[i];
					}
					if (colons == 2 && verticalBars == 1) {
						bestRank = bestRank + chars[i];
					}
					if (colons == 2 && verticalBars == 2) {
						curRank = curRank + chars[i];
					}
				}
				// After the third colon, every character except CR and LF goes into rankList,
				// including the '|' separators that the split below relies on.
				if (h == 0 && colons == 3 && chars[i] != 10 && chars[i] != 13) {
					rankList = rankList + chars[i];
				}
			}
			// Holds 20 strings, which is six rows of three plus two. Splitting more than that
			// throws, and run catches it as a parse failure.
			displayLines = new String[this.maxEntries * 4];
			if (rankList.length() != 0) {
				int index = rankList.indexOf('|');
				int i = 0;
				// Splits rankList on '|'; text after the last '|' is dropped. For example,
				// "1|Tom|900|2|Ann|800|" fills entries 0 to 5 and stops with i = 5.
				while (index < rankList.length()) {
					displayLines[i] = rankList.substring(0, index);
					index++;
					rankList = rankList.substring(index);// 将主串剩余部分重新保存
					index = rankList.indexOf('|');
					if (index == -1)
						break;
					i++;
				}
				// With i = 5, onlineCount is 1, so two rows are drawn. Each score screen then adds
				// one more row, built from curRank or from maxScore and bestRank.
				onlineCount = i / 3;
				if (screen == connectingWaitScreen) {
					onlineCount += 1;
					displayLines[onlineCount * 3] = "";
					displayLines[onlineCount * 3 + 1] = "您的排名：";
					displayLines[onlineCount * 3 + 2] = "第 " + curRank;
				}
				if (screen == connectingScreen) {
					onlineCount += 1;
					displayLines[onlineCount * 3] = "";
					displayLines[onlineCount * 3 + 1] = ("您的最高分:" + maxScore);
					displayLines[onlineCount * 3 + 2] = ("最高网络排名:" + bestRank);
				}
			} else {
				// With no rank list, a single row holds a message saying that no player has
				// uploaded a score.
				onlineCount = 0;
				displayLines[0] = " ";
				displayLines[1] = "目前没有玩家";
				displayLines[2] = "上传过成绩.";
			}
			maxScore = maxScore.substring(0);
			bestRank = bestRank.substring(0);
			curRank = curRank.substring(0);
		}
	}

	/**
	 * 申请读取给定url上的文本
	 * 
	 * @param urlPath
	 *            给定的url地址
	 * @return 返回读到的所有文本字符串
	 */
	private String fetchText(String urlPath) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		HttpConnection conn = null;
		// A plain request on the default GET method. The reply must look like "header|number", and
		// run checks for the '|' before parsing it.
		try {
			statusLines[1] = "1";
			if (useIntranet) {
				conn = (HttpConnection) Connector
						.open("http://" + gateway + urlPath);
				statusLines[2] = "2";
				statusLines[3] = "3";
				conn.setRequestProperty("X-Online-Host",
						"www.scoreserver.example:80");
			} else {
				statusLines[2] = "2";
				conn = (HttpConnection) Connector
						.open("www.scoreserver.example:80" + urlPath);
			}

			statusLines[4] = "4";
			// The output stream is opened but nothing is written; it is closed in the finally
			// block.
			os = conn.openOutputStream();
			is = conn.openInputStream();

			int resCode = conn.getResponseCode();
			statusLines[5] = new StringBuffer().append(resCode).toString();
			conn.getType();

			int data;
			int length;
			length = 0;
			ByteArrayOutputStream htmlData = new ByteArrayOutputStream();

			while ((data = is.read()) != -1) {
				htmlData.write(data);
				length = length + 1;
			}
			byte[] recvData = htmlData.toByteArray();
			// The text is decoded with the platform default encoding, unlike the UTF-8 used for
			// ranking replies.
			return new String(recvData, 0, length);

		} finally {
			if (os != null)
				os.close();
			if (is != null)
				is.close();
			if (conn != null)
				conn.close();
		}
	}

	// 提取短信头和手机短信号码，格式为"短信头|号码"
	private void parseUserInfo(String userInfo) {
		// Splits at the first '|' only and trims both parts. For example, "HDR | 12345" gives
		// header "HDR" and number "12345". The caller makes sure a '|' is present.
		int ss = userInfo.indexOf('|');
		String first = userInfo.substring(0, ss);
		String second = userInfo.substring(ss + 1);
		this.smsHeader = first.trim();
		this.smsNumber = second.trim();
	}

	private void removeLastScore() { // 从分数显示列表中删除一项

		// Removes the last score, the same way removeLastName removes the last name.
		String temp[] = new String[scores.length - 1]; // 创建一个数组
		System.arraycopy(scores, 0, temp, 0, temp.length); // 保存除最后一个元素外的数组元素
		this.scores = new String[temp.length];
		System.arraycopy(temp, 0, this.scores, 0, temp.length); // 将保存的数据重新保存到原来的数组中

	}

	private boolean validateName() {
		boolean valid = false;
		String name = nameField.getString();
		valid = true;
		if (name.length() == 0) {
			valid = false;
		}
		int total = 0;
		// Printable ASCII from 33 to 126 costs 1 and any other character, including space, costs
		// 2, with a limit of 8. For example, "ab中文" costs 6 and is accepted, while five Chinese
		// characters cost 10 and are rejected.
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c >= 33 && c <= 126) {
				total++;
			} else {
				total = total + 2;
			}
		}

		if (total > 8) { // 姓名字符总数不得超过8个
			valid = false;
		}

		// Shows the alert over the form for two seconds; returning false makes commandAction keep
		// the form open.
		if (!valid) { // 姓名不好，弹出窗口显示
			Alert alert = new Alert("错误！","用户名英文数字不超过8个字符，中文不超过4个字符，请正确输入您的用户名，然后再试！",null, null);
			alert.setTimeout(2000);
			display.setCurrent(alert);
		}
		return valid;
	}

	// 显示输入用户名的对话框
	private void showNameForm() {
		// The field allows at most 8 characters and is prefilled with the current nickname.
		this.nameField = new TextField("姓名:", nickname, 8,
				TextField.ANY);

		this.nameForm = new Form("输入姓名");
		nameForm.append(nameField);
		nameForm
				.append("姓名是由英文字符和数字或中文组成，英文数字不超过8个字符，中文不超过4个字符。\n");
		nameForm.addCommand(okButton);
		nameForm.addCommand(cancelButton);
		// Tells commandAction that the next command comes from this form.
		this.menuState = 1;
		
		display.setCurrent(nameForm);
		nameForm.setCommandListener(this);
		
	}

	// 读取保存的标志，第一个字节为0时表示已显示过联网排名
	private static void loadFreeFlag() {
		try {
			RecordStore rs = RecordStore.openRecordStore("lxx", true);
			// An empty store gets record 1 with first byte 1, meaning no online ranking has been
			// shown yet; this method only ever sets the flag to true.
			if (rs.getNumRecords() <= 0) {
				byte[] sjb = new byte[2];
				sjb[0] = 1;
				sjb[1] = 1;
				rs.addRecord(sjb, 0, sjb.length);
			} else {
				byte[] bb = rs.getRecord(1);
				if (bb[0] == 0) {
					hasUploaded = true;
				}

			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 启动图片上传流程
	 * 
	 * @param gameId
	 *            游戏id
	 * @param pictureData
	 *            要上传的图片数据
	 */
	public final void startUpload(int gameId, String pictureData) {
		// busy selects the picture branches in run and paint. uploadPhase false means the first
		// HTTP step runs only after the SMS has been sent.
		screen = inputnamescreen;
		picData = pictureData;
		this.gameId = gameId;
		running = true;
		busy = true;
		uploadPhase = false;
		new Thread(this).start();
		display.setCurrent(this);
	}

	@Override
	public final void commandAction(Command c, Displayable displayable) {
		// For the name form, OK with a valid name stores it trimmed, Cancel keeps the old
		// nickname, and both return to this canvas. An invalid name leaves the form showing.
		switch (menuState) {
		case 1:
			if (c == okButton) {
				if (this.validateName() == true) {
					this.nickname = this.nameField.getString();
					this.nickname = this.nickname.trim();// 去掉文本头尾空白符
				} else { // 说明输入文本有错误
					return; // 取消操作，返回显示姓名窗口
				}
			} else if (c == cancelButton) {
			} else {
				return;
			}
			display.setCurrent(this);
			this.nameForm = null; // 释放这种数据密集的对象
			break;
		case 2:
			if (c == okButton) {
				inputField.getString();
			} else if (c != cancelButton) {
				return;
			}
			display.setCurrent(this);
			this.nameForm = null;
			break;
		}
	}

	// 绘图，处理显示
	@Override
	public final void paint(Graphics g) {
		g.setColor(0x8396c3); // 灰蓝色
		// Fills the background 20 pixels past the reported height before the current screen is
		// drawn.
		g.fillRect(0, 0, width, height + 20);
		g.setColor(0x000000);

		switch (screen) {
		case mainmenuscreen: // 显示本地排名
			g.setColor(highlightColor);
			g.drawString("本地积分榜", width / 2, 4, Graphics.TOP
					| Graphics.HCENTER);

			for (int i = page * rowsPerPage; i < entryCount && i < page
					* rowsPerPage + rowsPerPage; i++) {
				g.setColor(highlightColor);
				// Row positions are relative to the page; with rowHeight 45, the rows on a page
				// start at y = 32, 77 and 122.
				g.fillRect(5, (i - page * rowsPerPage) * rowHeight
						+ 32, width - 10, rowHeight - 4);
				g.setColor(0x122c71);
				g.drawRect(5, (i - page * rowsPerPage) * rowHeight + 32,
						width - 10, rowHeight - 4);
				g.setColor(0x000000);
				// Index 5 is the extra row for a score that did not qualify, so it is drawn
				// without a rank number.
				if (i != 5) {
					g.drawString((i + 1) + "", 8, (i - page * rowsPerPage)
							* rowHeight + 39, Graphics.TOP
							| Graphics.LEFT);
				}
				g.setColor(0x000000);
				g.drawString(names[i], width / 2 + 7, (i - page
						* rowsPerPage)
						* rowHeight + 34, Graphics.TOP | Graphics.HCENTER);
				g.drawString(scores[i], width / 2 + 7, rowHeight / 2 + 32
						+ (i - page * rowsPerPage)
						* rowHeight, Graphics.TOP | Graphics.HCENTER);
			}
			if (page > 0) {
				drawArrow(width / 2, tick % 3 + 23, g, true); // true表示向上
			}
			// More pages exist while page < (entryCount - 1) / rowsPerPage; for example, 5 entries
			// at 3 rows per page give pages 0 and 1.
			if (page < (entryCount - 1) / rowsPerPage) {
				drawArrow(width / 2, rowsPerPage * rowHeight + 20 + 16
						- tick % 3, g, false); // false表示向下
			}
			if (uploadMode)
				drawButton(24, height - buttonHeight - 2, "上传", g);
			else
				drawButton(24, height - buttonHeight - 2, "查看", g);
			drawButton(width - 24, height - buttonHeight - 2,
					"返回", g);
			break;
		case inputnamescreen:
			if (!this.busy)
				g.drawString("高分！",
						20, 5, Graphics.TOP | Graphics.LEFT);
			g.drawString("请输入姓名:", 20, 25, Graphics.TOP
					| Graphics.LEFT);
			drawButton(25, height - buttonHeight - 2, "确定", g);
			drawButton(width - 25, height - buttonHeight - 2,
					"取消", g);
			g.setColor(0xf8f8f8);
			g.fillRect(5, 50, width - 10, 20);
			g.setColor(0x000000);
			g.drawString(nickname, width / 2, 47, Graphics.TOP
					| Graphics.HCENTER);// 显示用户名
			break;
		case connectingWaitScreen: // 正在上传成绩，查询高分之等待画面
		case connectingScreen:
			g.setColor(0x000000);
			if (!this.busy) {
				String s[] = { "正在上传成绩", "正在查询高分" };
				// screen is 2 or 3 here, so subtracting connectingWaitScreen picks the upload text
				// or the query text.
				g.drawString(s[screen - connectingWaitScreen], width / 2,
						height / 2 - 30, Graphics.TOP | Graphics.HCENTER);
				g.drawString("请稍候.....", width / 2, height / 2, Graphics.TOP
						| Graphics.HCENTER);
			} else {
				g.drawString("正在连接", width / 2, height / 2 - 30, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("...", width / 2, height / 2 - 10, Graphics.TOP
						| Graphics.HCENTER);
			}

			break;
		case rankingscreen:

			if (onlineMode) {
				g.setColor(highlightColor);
				g.drawString("网络积分榜", width / 2, 4,
						Graphics.TOP | Graphics.HCENTER);

				// Because this is set inside paint, the flag is saved to the record store whenever
				// the online ranking is drawn.
				hasUploaded = true; // 记录已显示过联网排名
				saveFreeFlag();

				// Draws onlineCount + 1 rows: the rank on the left, then the name and score lines
				// from displayLines, all shifted by xOffset.
				for (int i = page * rowsPerPage; i < onlineCount + 1
						&& i < page * rowsPerPage + rowsPerPage; i++) {
					g.setColor(highlightColor);
					g.fillRect(5, (i - page * rowsPerPage) * rowHeight
							+ 32, width - 10, rowHeight - 4);
					g.setColor(0x122c71);
					g.drawRect(5, (i - page * rowsPerPage) * rowHeight
							+ 32, width - 10, rowHeight - 4);
					g.setColor(0x000000);

					g.drawString(this.displayLines[i * 3], xOffset + 8,
							(i - page * rowsPerPage) * rowHeight
									+ 39,
							Graphics.TOP | Graphics.LEFT);

					g.setColor(0x000000);

					g.drawString(this.displayLines[i * 3 + 1], width / 2 + 7
							+ xOffset,
							(i - page * rowsPerPage) * rowHeight
									+ 33, Graphics.TOP
									| Graphics.HCENTER);
					g.drawString(this.displayLines[i * 3 + 2], width / 2 + 7
							+ xOffset,
							rowHeight / 2 + 30
									+ (i - page * rowsPerPage)
									* rowHeight, Graphics.TOP
									| Graphics.HCENTER);
				}

				if (page > 0) {
					drawArrow(width / 2, tick % 3 + 23, g,
							true); // true表示向上
				}
				if (page < onlineCount / rowsPerPage) {
					drawArrow(width / 2, rowsPerPage * rowHeight + 20 + 16
							- tick % 3, g, false); // false表示向下
				}
			} else {
				for (int i = 0; i < this.displayLines.length; i++) {
					g
							.drawString(displayLines[i], width / 2 + xOffset,
									height / 2 - 50 + i * 20,
									Graphics.TOP | Graphics.HCENTER);
				}
			}
			drawButton(width - 24, height - buttonHeight - 2,
					"返回", g);
			break;
		case nohistoryscreen:
			g.setColor(0x000000);
			g.drawString("你没有上传", width / 2, height / 2 - 30,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("过记录", width / 2, height / 2, Graphics.TOP
					| Graphics.HCENTER);
			drawButton(24, height - buttonHeight - 2, "确定", g);
			break;
		case picturescreen:// 显示页面返回的图片
			g.drawImage(responseImage, width / 2
					- responseImage.getWidth() / 2, height / 2
					- responseImage.getHeight() / 2,
					Graphics.TOP | Graphics.LEFT);
			drawButton(width / 2, height - buttonHeight - 2, "确定", g);
			break;
		case picturewaitconnectScreen://传送照片图片到服务器的等待画面
			g.setColor(0x000000);
			g.drawString("正在连接", width / 2, height / 2 - 30, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("...", width / 2, height / 2 - 10, Graphics.TOP
					| Graphics.HCENTER);
			break;
		case 15:
			String[] hh = { "网络连接失败", "请检查手机设", "置，然后再试！" };
			for (int i = 0; i < hh.length; i++) {
				// Each line is centred horizontally, and the three lines, spaced by font height
				// plus 5, are centred as a block.
				g.drawString(hh[i], (width - font.stringWidth(hh[i])) / 2, (height - (font
						.getHeight() + 5) * 3)
						/ 2 + (font.getHeight() + 5) * i,
						Graphics.TOP | Graphics.LEFT);
			}
			drawButton(width / 2, height - buttonHeight - 2, "退出", g);
			break;
		}
		g.setColor(0x122c71);
		g.drawRect(0, 0, width - 1, height - 1);
		g.drawRect(1, 1, width - 3, height - 3);
		g.setClip(0, 0, 176, 208);
		g.setColor(0xff0000);
	}

	// 游戏结束后传入积分，启动线程并进入输入姓名界面
	public final void submitScore(int gameId, int score) {
		// removeRow runs first, so the table is back to five entries before the insertion point is
		// worked out.
		page = 0;
		tick = 0;
		screen = mainmenuscreen; // 显示成绩列表
		removeRow();
		this.gameId = gameId;
		this.gameScore = score;
		running = true;
		new Thread(this).start();// 启动线程
		// 判断新积分放到排名表中的什么位置
		insertIndex = scores.length + 1;

		// Scans from the bottom and keeps the highest slot the score beats. For example, with 900,
		// 700, 500, 300, 100 and a score of 600, insertIndex ends at 3. A tie does not beat the
		// stored score.
		for (int i = scores.length; i > 0; i--) {
			if (score > Integer.parseInt(scores[i - 1].trim())) {
				insertIndex = i;
			}
		}
		screen = inputnamescreen; // 必须输入姓名
		page = 0;
		uploadMode = true;
		// A score of 50 on that table leaves insertIndex at 6, so canInsert is false and the score
		// is shown later as an extra row.
		canInsert = (insertIndex == scores.length + 1) ? false : true;
		uploadPhase = false;
		display.setCurrent(this);
	}

	// 记录按键和对应的游戏动作
	@Override
	public final void keyPressed(int keyCode) {
		// Runs on the UI thread; run picks up the values on its next pass.
		gameAction = getGameAction(keyCode);
		this.keyCode = keyCode;
	}

	// 只用于查看记录，并不上传
	public final void viewRanking(int gameId) {
		// A score of 0 and uploadMode false make the confirm key on the list start a query, or
		// show nohistoryscreen.
		this.gameId = gameId;
		gameScore = 0;
		page = 0;
		tick = 0;
		screen = mainmenuscreen; // 显示成绩列表
		uploadMode = false;
		removeRow();
		running = true;
		new Thread(this).start();// 启动线程
		display.setCurrent(this);
	}

	@Override
	public final void run() {
		// Each pass repaints, acts on the current screen, clears the keys and sleeps 100 ms.
		int prevScreen = 0;

		while (running) {
			tick++;
			// Changing screens always starts the new screen at its first page.
			if (prevScreen != screen) {
				page = 0;
			}
			// serviceRepaints makes the paint finish before the state logic below changes screen.
			repaint();
			serviceRepaints();
			prevScreen = screen;
			switch (screen) {
			case mainmenuscreen:
				if (gameAction == Canvas.UP || gameAction == Canvas.UP) {
					if (page > 0) {
						page--;
					}
				}
				if (gameAction == Canvas.DOWN) {
					if (page < (entryCount - 1) / rowsPerPage) {
						page++;
					}
				}

				if (keyCode == -7) { // 右软键，返回游戏
					running = false;
					screen = mainmenuscreen; // 保证游戏当前状态
					removeRow();
					display.setCurrent(returnTo);
					markResultPending();
				}
				// On the list, confirming sends a new SMS each time: an upload goes to screen 2,
				// and a query goes to screen 3 or to nohistoryscreen.
				if (gameAction == Canvas.FIRE || gameAction == 20
						|| keyCode == -6) {// 可以上传或查看
					submitted = false; // 每次上传或查看都要重新发送短信
					if (uploadMode)
						screen = connectingWaitScreen; // 上传
					else {
						if (!neverUploaded)
							screen = connectingScreen; // 查看
						else
							screen = nohistoryscreen;
					}

				}
				break;
			case inputnamescreen:
				if (keyCode == -7) { // 退出
					running = false;
					screen = mainmenuscreen; // 保证游戏当前状态
					removeRow();
					display.setCurrent(returnTo);
					markResultPending();
				}
				if ( keyCode == -6) {
					// With no name, the form opens and the screen stays here until a name is
					// entered and the key is pressed again.
					if (nickname == " " || nickname.length() == 0) {// 如果没有名字就弹出名字窗口
						showNameForm();
					} else {
						// In the picture flow, the score table is left unchanged and the SMS step
						// starts directly.
						if (busy == true) {
							screen = connectingWaitScreen;
						} else {

							// Shifts entries from insertIndex down by one, so the last entry drops
							// off. For example, insertIndex 3 moves names[3] to names[4] and
							// names[2] to names[3], then writes the new entry into names[2].
							if (canInsert == true) { // 能插入表中，插入并保存到rms
								// 插入玩家姓名和积分到合适的位置
								for (int i = names.length - 1; i >= insertIndex; i--) {
									names[i] = names[i - 1];
									scores[i] = scores[i - 1];
								}
								names[insertIndex - 1] = nickname;
								scores[insertIndex - 1] = gameScore + "";

								// Rewrites records 1, 2, 3 and 5 in place; record 4 keeps the
								// original timestamp.
								try {
									RecordStore recordData = RecordStore
											.openRecordStore("score", true);
									recordData.getNumRecords();
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									DataOutputStream dos = new DataOutputStream(
											baos);
									try {
										dos.writeUTF(nickname);
										dos.close();
										baos.close();
										byte[] data = baos.toByteArray();
										recordData.setRecord(1, data, 0, data.length);
									} catch (IOException ioe) {
									}
									byte[] byteArray = this.gameKey.getBytes();
									recordData.setRecord(2, byteArray, 0,
											byteArray.length);

									baos = new ByteArrayOutputStream();
									dos = new DataOutputStream(baos);
									try {
										int i;
										for (i = 0; i < names.length; i++) {
											dos.writeUTF(names[i]);
										}
										for (i = 0; i < names.length; i++) {
											dos.writeUTF(scores[i]);
										}
										dos.close();
										baos.close();
										byte[] data = baos.toByteArray();
										try {
											recordData.setRecord(3, data, 0,
													data.length);
										} catch (RecordStoreNotOpenException notOpen) {
										} catch (RecordStoreException RE) {
										}
									} catch (IOException ioe) {
									}
									// 保存时间戳和各记录的字符个数
									byteArray = new byte[3 + names.length * 2];
									// The length table is rebuilt in the same layout the
									// constructor uses.
									byteArray[0] = (byte) nickname.length();
									byteArray[1] = (byte) gameKey.length();
									String strTimestamp = String
											.valueOf(timestamp);
									byteArray[3 + names.length * 2 - 1] = (byte) strTimestamp
											.length();
									int i;
									for (i = 0; i < names.length; i++) { // 保存每个用户姓名和积分的字符个数
										byteArray[2 + 2 * i] = (byte) (names[i]
												.length());
										byteArray[2 + 2 * i + 1] = (byte) (scores[i]
												.length());
									}
									recordData.setRecord(5, byteArray, 0,
											byteArray.length);
									recordData.closeRecordStore();
								} catch (Exception e) {
								}
							} else {// 不能插入表中
								// A score that does not qualify is only shown for this session, as
								// a sixth row, and is not saved.
								entryCount++; // 将排名列表长度+1
								this.addName("你本次积分");
								this.addScore(gameScore + "");
							}
							screen = mainmenuscreen;
						}
					}
				}

				// The confirm key always opens the name form, so a saved name can be changed
				// before continuing.
				if (gameAction == Canvas.FIRE || gameAction == 20) {
					showNameForm();
				}
				break;
			case connectingWaitScreen:
			case connectingScreen:
				boolean smsInfoFailed = false; // 为true表示读取短信信息失败
				// The SMS settings are fetched again for every new attempt; a reply without '|' or
				// any exception counts as a failure.
				if (this.submitted == false) {
					smsInfoFailed = true;
					String retText = "";

					try {
						if (useFreeSmsInfo) {
							retText = fetchText(freeSmsInfoPath);
							smsInfoFailed = retText.indexOf('|') < 0;
						} else {
							retText = fetchText(paySmsInfoPath);
							smsInfoFailed = retText.indexOf('|') < 0;
						}

					} catch (Exception e) {
						retText = null;
					}
					// The picture flow goes to the failure screen; the score flows show the
					// failure message on the ranking screen in plain-text mode instead.
					if (smsInfoFailed) {
						if (busy) {
							screen = 15;
						} else {
							displayLines = new String[3];
							displayLines[0] = "网络连接失败";
							displayLines[1] = "请检查手机设";
							displayLines[2] = "置，然后再试！";
							screen = rankingscreen;
							onlineMode = false;
						}
					} else {
						this.parseUserInfo(retText);
						statusLines[0] = smsHeader;
						statusLines[1] = smsNumber;
					}
				}

				// The SMS body is the header followed by underscore-separated fields. An upload
				// carries the score and the encoded nickname, a query carries "0" and "gts", and
				// the picture flow carries "0" and the nickname.
				if (this.submitted == false && !smsInfoFailed) {

					if (!busy) {
						if (screen == connectingWaitScreen)
							smsBody = new StringBuffer().append(smsHeader)
									.append(" 0*").append("SCO").append("_")
									.append(timestamp).append("_").append(gameId)
									.append("_").append(gameCode).append("_")
									.append(gameScore).append("_").append(
											urlEncode(nickname)).append("_")
									.append(gameKey).toString();
						else if (screen == connectingScreen)
							smsBody = new StringBuffer().append(smsHeader)
									.append(" 0*").append("SCO").append("_")
									.append(timestamp).append("_").append(gameId)
									.append("_").append(gameCode).append("_")
									.append("0").append("_").append("gts")
									.append("_").append(gameKey).toString();
					} else {

						if (screen == connectingWaitScreen)
							smsBody = new StringBuffer().append(smsHeader)
									.append(" 0*").append("SCO").append("_")
									.append(timestamp).append("_").append(gameId)
									.append("_").append(gameCode).append("_")
									.append("0").append("_").append(
											urlEncode(nickname)).append("_")
									.append(gameKey).toString();
					}

					// submitted stays false if sending fails, so the branch at the end sends the
					// user back to the list.
					this.submitted = this.sendSms();
					statusLines[7] = "" + timestamp;
				}
				// A query continues to the HTTP step even when the SMS was not sent.
				if (screen == connectingScreen) {
					submitted = true;
				}
				if (submitted) {
					// Switches httpPost to the query-string form and lets requestAndRead read the
					// reply; the request follows a one-second pause.
					uploadPhase = true;
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}

					// In the picture flow, the upload is posted on the next pass from
					// picturewaitconnectScreen. A score upload marks the player as having
					// uploaded.
					if (screen == connectingWaitScreen) {
						if (busy) {
							screen = picturewaitconnectScreen;
						} else {
							neverUploaded = false;
						}
					}
					if (!busy) {
						// The timestamp, score and game id identify the request; in gateway mode
						// they go in the query string.
						postData = "mc=" + String.valueOf(timestamp)
								+ "&score=" + String.valueOf(gameScore) + "&gameid="
								+ String.valueOf(gameId);
						postUntilDone(downloadPath, postData);

						statusLines[0] = postData.substring(0, postData
								.length() / 2);
						statusLines[1] = postData.substring(
								postData.length() / 2, postData.length());
						statusLines[2] = host;

						// postUntilDone sets screen 15 on a connection failure, and the score
						// flows replace it with the plain-text failure message.
						if (screen == 15) {
							displayLines = new String[3];
							displayLines[0] = "网络连接失败";
							displayLines[1] = "请检查手机设";
							displayLines[2] = "置，然后再试！";
							screen = rankingscreen;
							onlineMode = false;
						} else {
							// responseText is null if no reply was ever stored; the resulting
							// exception, like any parse error, is shown as a connection failure.
							boolean parseFailed = false;
							try {
								statusLines[7] = responseText.substring(0,
										responseText.length() / 2);
								statusLines[8] = responseText.substring(
										responseText.length() / 2, responseText
												.length());
								parseRanking(responseText);// 先分析已经收到的电文
							} catch (Exception e) {
								parseFailed = true;
							}

							if (parseFailed) {
								// 解析失败，显示连接失败信息
								displayLines = new String[3];
								displayLines[0] = "网络连接失败";
								displayLines[1] = "请检查手机设";
								displayLines[2] = "置，然后再试！";
								screen = rankingscreen;
								onlineMode = false;
							} else {
								// 显示排名
								uploadMode = false;
								// Clearing uploadMode makes the list offer "查看" on return, and
								// clearing submitted makes the next request send a new SMS.
								onlineMode = true;
								submitted = false;
								screen = rankingscreen;// 下一个页面是排名
							}
						}
					}
				} else {
					// 短信未发送成功
					if (!smsInfoFailed) {
						// If the settings were read but the SMS failed, the user goes back to the
						// list; the picture flow shows the failure screen instead.
						screen = mainmenuscreen;
					}
					if (this.busy == true) {
						screen = 15;
					}
				}

				break;

			case rankingscreen:// 显示联网排名
				// Leaving the online ranking also removes any extra sixth row from the local
				// table.
				if (keyCode == -7) { // 返回本地排名
					screen = mainmenuscreen; // 本地排名
					removeRow();
				}
				if (gameAction == Canvas.UP || gameAction == Canvas.UP) {
					if (page > 0) {
						page--;
					}
				}
				if (gameAction == Canvas.DOWN || gameAction == Canvas.DOWN) {
					if (page < onlineCount / rowsPerPage) {
						page++;
					}
				}
				break;
			case nohistoryscreen:
				if (gameAction == Canvas.FIRE || keyCode == -6
						|| gameAction == 20) {
					screen = mainmenuscreen;
				}
				break;
			case picturescreen:
				if (gameAction == Canvas.FIRE || keyCode == -6
						|| gameAction == 20) {
					running = false;
					screen = mainmenuscreen;
					display.setCurrent(returnTo);
					markResultPending();
				}
				break;
			case picturewaitconnectScreen:
				// picData is appended to the form data as given, and postUntilDone keeps posting
				// until the reply decodes as an image or the connection fails.
				saveData = "savedata=Y&ResponsePic=Y&Usn=" + urlEncode(nickname)

				+ "&signPic=Y" + "&data=" + this.picData;
				postUntilDone(pictureUploadPath, saveData);
				break;
			// On the failure screen, the confirm key returns to returnTo and ends the thread.
			case 15:
				if (gameAction == Canvas.FIRE || keyCode == -6
						|| gameAction == 20) {
					running = false;
					screen = mainmenuscreen;
					display.setCurrent(returnTo);
					this.markResultPending();
				}
				break;
			}

			// Clears the keys so a press is not acted on again on the next pass.
			gameAction = 0;
			keyCode = 0;

			try {
				// The 100 ms pause sets the loop rate and so the speed of the arrow animation.
				Thread.sleep(100);
			} catch (Exception ie) {
			}
		}

		running = false;
	}
}
