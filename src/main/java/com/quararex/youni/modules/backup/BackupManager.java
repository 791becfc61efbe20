package com.quararex.youni.modules.backup;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.http.FilePart;
import com.quararex.youni.http.FileSink;
import com.quararex.youni.http.Flag;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.http.MultipartForm;
import com.quararex.youni.http.Part;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 短信备份管理器。
 */
public final class BackupManager{
	private LinkedList<BackupMessage> messages = null;
	private String phone = null;
	private Context context = null;
	private Flag requestHelper = new Flag();

	/**
	 * 构造函数
	 * 
	 * @param phone 操作短信所属账号的手机号码
	 */
	public BackupManager(String phone){
		this.context = null;
		this.phone = null;
		this.messages = new LinkedList<BackupMessage>();

		this.phone = phone;
	}

	/**
	 * 获取现有的短信列表。
	 * 
	 * @return 短信列表的链表对象
	 */
	public LinkedList<BackupMessage> getMessages(){
		return this.messages;
	}

	/**
	 * 将给定参数封装成短信对象添加至短信列表中
	 * 
	 * @param threadId
	 * @param addressId
	 * @param type
	 * @param body
	 * @param thumbnailPath
	 * @param subject
	 * @param date
	 * @param serviceCenter
	 * @param state
	 * @param mId
	 * @param msgIds
	 * @param fee
	 * @param extkey
	 */
	public void addMessage(int threadId, int addressId, int type, String body, String thumbnailPath, String subject,
			long date, String serviceCenter, int state, String mId, String msgIds, String fee, String extkey){
		BackupMessage message = new BackupMessage(threadId, addressId, type, body, thumbnailPath, subject, date,
				serviceCenter, state, mId, msgIds, fee, extkey);
		this.messages.add(message);
	}

	/**
	 * 将文件加密
	 * 
	 * @param context
	 * @param srcPath 源文件地址
	 * @param dstPath 加密处理后文件目标存放地址
	 */
	private static int encryptFile(Context context, String srcPath, String dstPath) throws Exception{
		DesCipher cipher = new DesCipher();
		String key = BackupManager.getDesKey();

		// 初始化
		int blockSize = cipher.init(1, key);
		int bufferSize = 10 * blockSize;
		byte in[] = new byte[2 * bufferSize];
		byte out[] = new byte[3 * bufferSize];

		File srcFile = new File(srcPath);

		FileInputStream inStream = null;
		FileOutputStream outStream = null;

		// 开始加密
		try{
			inStream = new FileInputStream(srcFile);
			outStream = new FileOutputStream(dstPath);

			while(true){
				int len = inStream.read(in, 0, 2 * bufferSize);

				if(len == -1){
					byte[] last_out = cipher.doFinal();
					if(last_out != null && last_out.length > 0){
						outStream.write(last_out, 0, last_out.length);
					}
					cipher.reset();

					break;
				}else{
					int i = 0;
					while(i < 30 * blockSize){
						out[i] = 0;
						i++;
					}
					int olen = cipher.update(in, 0, len, out);
					outStream.write(out, 0, olen);
				}
			}
		}catch(Exception e){
			return -1;
		}finally{
			// 关闭输出
			if(outStream != null){
				try{
					outStream.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			if(inStream != null){
				try{
					inStream.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		srcFile.delete();
		return 0;
	}

	/**
	 * 将短信Json列表导入临时文件中
	 */
	private int gzipMessages(String gzFilePath){
		FileOutputStream out = null;
		GZIPOutputStream gzip = null;

		try{
			File gFile = new File(gzFilePath);
			out = new FileOutputStream(gFile);
			gzip = new GZIPOutputStream(out);
			StringBuilder sb = new StringBuilder();

			// 块缓存
			byte[] blocks = new byte[10240];
			int pos = 0;
			int state = 0;

			// 查询出所有记录并生成备份
			// 增加头
			state = 0;
			sb.delete(0, sb.length());
			sb.append("{")
					.append("\"phone\":\"")
					.append(this.phone)
					.append("\",")
					.append("\"count\":")
					.append(this.messages.size())
					.append(",")
					.append("\"messages\":[");
			String prefix = sb.toString();

			// 向块缓存开始存储
			byte[] pre = prefix.getBytes();
			if(pre.length <= blocks.length - pos){
				System.arraycopy(pre, 0, blocks, pos, pre.length);
				pos += pre.length;
			}else{
				pos = -1;
			}

			for(BackupMessage bm : this.messages){
				// 如果已经添加为非首项，则前面添加一个逗号。
				if(state == 0){
					state = 1;
				}else if(state == 1){
					if(blocks.length - pos > 1){
						blocks[pos++] = ',';
					}else{
						gzip.write(blocks, 0, pos);
						pos = 0;
						blocks[pos++] = ',';
					}
				}

				// 获取msg数据
				byte[] bytes = null;

				try{
					bytes = bm.toJsonBytes();

					// 写入成功，状态置为写入非首项状态
					state = 1;
				}catch(Exception ex){
					if(state == 1){
						state = 2;
					}

					bytes = null;
				}

				// 写入数据
				if(bytes != null){
					int msgLen = bytes.length;

					// 如果缓存剩余空间足够，则直接复制
					if(msgLen < blocks.length - pos){
						System.arraycopy(bytes, 0, blocks, pos, msgLen);
						pos += msgLen;
					}else if(msgLen < blocks.length){
						gzip.write(blocks, 0, pos);
						pos = 0;
						System.arraycopy(bytes, 0, blocks, pos, msgLen);
						pos += msgLen;
					}else{
						// 将原有数据写入，将本数据写入结尾
						gzip.write(blocks, 0, pos);
						pos = 0;
						gzip.write(bytes, 0, msgLen);
					}
				}
			}

			// 如果有数据，则写入
			if(pos > 0){
				gzip.write(blocks, 0, pos);
				pos = 0;
			}

			// 添加收尾
			sb.delete(0, sb.length());
			prefix = sb.append("]}").toString();
			pre = prefix.getBytes();

			// 将收尾写入
			System.arraycopy(pre, 0, blocks, pos, pre.length);
			pos += pre.length;

			// 写入文件
			if(pos > 0){
				gzip.write(blocks, 0, pos);
				pos = 0;
			}
			gzip.finish();
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}finally{
			if(gzip != null){
				try{
					gzip.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}

			if(out != null){
				try{
					out.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}

		}

		return 0;
	}

	/**
	 * 从Json格式的临时文件中分析可用数据。
	 * 
	 * @param context
	 * @param jsonFilePath
	 */
	private void loadJsonMessages(Context context, String jsonFilePath) throws Exception{
		File jsonFile = null;
		String desFilePath = jsonFilePath.replace(".ds", "");

		// 解密该文件
		BackupManager.decryptFile(context, jsonFilePath, desFilePath);

		FileInputStream fileInputStream = null;

		try{
			BackupManager.gunzipFile(desFilePath);
			String gunDesFilePath = desFilePath.replace(".gz", "");
			jsonFile = new File(gunDesFilePath);
			long length = jsonFile.length();
			fileInputStream = new FileInputStream(jsonFile);

			// 生成缓存
			byte[] buffers = new byte[(int) length];
			fileInputStream.read(buffers);

			// 解析字串流
			String files = new String(buffers);

			// 将字串转换为json数组
			JSONArray contents = new JSONArray(files);
			int len = contents.length();

			for(int i = 0; i < len; i++){
				JSONObject content = contents.getJSONObject(i);
				BackupMessage backupMessage = new BackupMessage();
				backupMessage.parseJson(content);

				this.messages.add(backupMessage);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(fileInputStream != null){
				fileInputStream.close();
			}
		}

		if(jsonFile != null){
			jsonFile.delete();
		}
	}

	/**
	 * 从行数据中还原数据。
	 * 
	 * @param context
	 * @param lineFilePath
	 */
	private void loadLineMessages(Context context, String lineFilePath) throws Exception{
		File lineFile = null;
		String desFilePath = lineFilePath.replace(".ds", "");

		// 解密该文件
		BackupManager.decryptFile(context, lineFilePath, desFilePath);

		FileInputStream fileInputStream = null;
		InputStreamReader lineReader = null;
		BufferedReader bufferedReader = null;

		// 解析文件
		try{
			BackupManager.gunzipFile(desFilePath);
			String gunDesFilePath = desFilePath.replace(".gz", "");
			lineFile = new File(gunDesFilePath);

			// 生成缓存
			fileInputStream = new FileInputStream(lineFile);

			lineReader = new InputStreamReader(fileInputStream);

			bufferedReader = new BufferedReader(lineReader);

			// 解析文件
			String line = null;

			while((line = bufferedReader.readLine()) != null){
				JSONObject object = new JSONObject(line);
				BackupMessage backupMessage = new BackupMessage();
				backupMessage.parseJson(object);

				this.messages.add(backupMessage);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(bufferedReader != null){
				try{
					bufferedReader.close();
				}catch(Exception e){
				}
			}

			if(lineReader != null){
				try{
					lineReader.close();
				}catch(Exception e){
				}
			}

			if(fileInputStream != null){
				try{
					fileInputStream.close();
				}catch(Exception e){
				}
			}
		}
	}

	private static int decryptFile(Context context, String srcPath, String dstPath) throws Exception{
		DesCipher cipher = new DesCipher();
		String key = BackupManager.getDesKey();

		// 初始化
		int blockSize = cipher.init(2, key);
		int bufferSize = 10 * blockSize;
		byte in[] = new byte[bufferSize];
		byte out[] = new byte[bufferSize + 64];

		File srcFile = new File(srcPath);

		FileInputStream inStream = null;
		FileOutputStream outStream = null;

		// 开始解密
		try{
			inStream = new FileInputStream(srcFile);
			outStream = new FileOutputStream(dstPath);

			while(true){
				int len = inStream.read(in, 0, bufferSize);

				if(len == -1){
					byte[] last_out = cipher.doFinal();
					if(last_out != null){
						outStream.write(last_out, 0, last_out.length);
					}

					break;
				}else{
					int olen = cipher.update(in, 0, len, out);
					outStream.write(out, 0, olen);
				}
			}
		}catch(Exception e){
			return -1;
		}finally{
			// 关闭输出
			if(outStream != null){
				try{
					outStream.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			if(inStream != null){
				try{
					inStream.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		srcFile.delete();
		return 0;
	}

	private static void gunzipFile(String filePath) throws Exception{
		File gfile = new File(filePath);
		FileInputStream fin = new FileInputStream(gfile);
		File file = new File(gfile.getPath().replace(".gz", ""));
		FileOutputStream out = new FileOutputStream(file);
		GZIPInputStream gzin = new GZIPInputStream(fin);
		byte[] buffer = new byte[1024 * 10];
		int offset = -1;
		while((offset = gzin.read(buffer, 0, buffer.length)) != -1){
			out.write(buffer, 0, offset);
		}
		gzin.close();
		fin.close();
		out.flush();
		out.close();
		gfile.delete();
	}

	/**
	 * 获取加密压缩所需要的desKey
	 */
	private static String getDesKey() throws Exception{
		String desKey = null;

		try{
			desKey = SecurityManager.getStoredDes();

			if(TextUtils.isEmpty(desKey)){
				throw new Exception("getDesKey error desKey:" + desKey);
			}
		}catch(Exception e){
			throw new Exception("get deskey error.");
		}

		return desKey;
	}

	/**
	 * 向服务器请求合并且备份本地短信。
	 * 注意：本次请求使用异步请求的机制，方法执行完并不能认为任务已经完成。
	 * 
	 * @param con 操作数据所在的上下文环境
	 * @param mdn 作为time参数提交的备份时间
	 * @param cb 结果反馈的回调处理器
	 */
	public void uploadBackup(Context con, String mdn, ResultListener cb) throws Exception{
		// 获取存储根目录
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();

		// 将本地操作文件放置在存储器的youni目录下
		String filePath = storage + "/youni/backup.bck";

		// filePath , backup.bck.gz
		// filePath , backup.bck.gz .ds
		String gzFilePath = filePath + ".gz";
		String desFilePath = null;

		int gzResult = this.gzipMessages(gzFilePath);
		if(gzResult == 0){
			desFilePath = gzFilePath + ".ds";
			int desResult = BackupManager.encryptFile(con, gzFilePath, desFilePath);
			if(desResult != 0){
				desFilePath = null;
			}
		}

		String snNum = AccountUtils.getNumAccount();
		String selfPhoneNumber = AccountUtils.getSelfPhoneNumber();
		byte[] key = AppInfo.getAppLabel(AppContext.getInstance());
		byte p1[];
		byte p2[];

		try{
			p1 = CryptoUtils.encrypt(key, snNum.getBytes("utf-8"));

			p2 = CryptoUtils.encrypt(key, selfPhoneNumber.getBytes("utf-8"));
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			throw new Exception("backup sms fail key is null.");
		}

		snNum = CryptoUtils.encode(p1);
		selfPhoneNumber = CryptoUtils.encode(p2);

		// 通过http进行提交
		// 构造Http请求体
		MultipartForm formData = new MultipartForm();
		formData.addPart(new Part("numAccount", URLEncoder.encode(snNum, "utf-8"), 1));
		formData.addPart(new Part("phone", URLEncoder.encode(selfPhoneNumber, "utf-8"), 1));
		formData.addPart(new Part("time", mdn, 1));
		formData.addPart(new Part("v", "0.0.1", 1));
		formData.addPart(new Part("token", "true", 1));
		formData.addPart(new FilePart("backupfile", "backupfile;" + desFilePath, 0));
		formData.setUrl("http://backup.example/backup/upload");
		formData.setBody(new BackupResponse());
		
		formData.setStreaming(1);
		
		formData.setCancelFlag(requestHelper);

		// 构造Http请求对象
		HttpRequest request = new HttpRequest(formData.buildUrl());
		request.setMessage(formData);
		request.setCancelled(true);

		// 开始提交任务
		HttpAsyncTask task = new HttpAsyncTask(con);
		UploadCallback listener = new UploadCallback(cb, desFilePath);
		task.setListener(listener);
		task.execute(new HttpRequest[]{request});
	}

	/**
	 * 向服务器发起还原现有短信的请求。本请求使用异步执行模式，返回值只能说明是否发出
	 * 请求，但是不能标识最终的操作状况。
	 * 
	 * @param con 数据操作的上下文环境
	 * @param list 需要还原的联系人号码列表
	 * @param mdn 作为order参数提交的排序值
	 * @param orderBy 未使用
	 * @param limit 未使用
	 * @param offset 未使用
	 * @param downloadAll 未使用
	 * @param callback 用以追踪操作情况的回调对象
	 * @return 0-代表操作请求已发出
	 */
	public int restoreBackup(Context con, LinkedList<String> list, String mdn, int orderBy, int limit, int offset,
			boolean downloadAll, ResultListener callback) throws Exception{
		String snNum = AccountUtils.getNumAccount();
		String selfPhoneNumber = AccountUtils.getSelfPhoneNumber();
		this.context = con;
		byte[] key = AppInfo.getAppLabel(AppContext.getInstance());
		byte p1[];
		byte p2[];
		try{
			p1 = CryptoUtils.encrypt(key, snNum.getBytes("utf-8"));
			p2 = CryptoUtils.encrypt(key, selfPhoneNumber.getBytes("utf-8"));
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			throw new Exception("backup sms fail key is null.");
		}
		snNum = CryptoUtils.encode(p1);
		selfPhoneNumber = CryptoUtils.encode(p2);

		MultipartForm formData = new MultipartForm();
		formData.addPart(new Part("numAccount", URLEncoder.encode(snNum, "utf-8"), 1));
		formData.addPart(new Part("phone", URLEncoder.encode(selfPhoneNumber, "utf-8"), 1));
		formData.addPart(new Part("v", "0.0.1", 1));
		formData.addPart(new Part("token", "true", 1));
		formData.addPart(new Part("order", mdn, 1));
		formData.addPart(new Part("maxRecord", String.valueOf(0), 1));
		formData.addPart(new Part("recall", String.valueOf(0), 1));
		formData.addPart(new Part("skip", String.valueOf(0), 1));

		if(list != null && list.size() > 0){
			StringBuilder sb = new StringBuilder();
			sb.append("[");

			boolean first = true;
			for(String s : list){
				if(first){
					first = false;
				}else{
					sb.append(',');
				}

				s = s.replaceAll("\"", "\\\"");
				sb.append("{\"phone\":\"").append(s).append("\"}");
			}

			// 加入终止
			sb.append("]");
			formData.addPart(new Part("contacts", URLEncoder.encode(sb.toString(), "utf-8"), 0));
		}

		// 准备发送给后台服务器
		formData.setUrl("http://backup.example/backup/restore-stream");
		formData.setStreaming(1);
		formData.setCancelFlag(requestHelper);

		// 准备并发出请求
		FileSink fileSink = new FileSink();

		// 获取文件路径
		String filePath = null;

		filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/youni/backup.bck.gz";
		String desFilePath = filePath + ".ds.sz";

		// 服务器返回的数据流写入该文件
		fileSink.setFilePath(desFilePath);
		fileSink.setCancelFlag(requestHelper);
		formData.setBody(fileSink);

		HttpRequest request = new HttpRequest(formData.buildUrl());
		request.setMessage(formData);
		request.setCancelled(true);

		// 开始提交任务
		HttpAsyncTask task = new HttpAsyncTask(con);
		RestoreCallback listener = new RestoreCallback(this, callback, true);
		task.setListener(listener);
		task.execute(new HttpRequest[]{request});

		return 0;
	}

	/**
	 * 尝试解析同步短信操作的返回结果。如果返回内容包含短信具体内容，则将其转换为List和Json格式的数据
	 * 
	 * @param filePath 服务器端返回回来的同步结果集所在的文件
	 * @return 操作结果状态对象
	 */
	public BackupStatus parseBackupResponse(String filePath){
		FileOutputStream fos = null;
		BackupStatus operationStatus = new BackupStatus();

		File lfile = new File(filePath);
		FileInputStream fileInputStream = null;
		byte[] buffers = new byte[(int) lfile.length()];

		try{
			fileInputStream = new FileInputStream(lfile);
			fileInputStream.read(buffers);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(fileInputStream != null){
				try{
					fileInputStream.close();
				}catch(Exception e){
				}
			}
		}

		lfile.delete();

		// 解析字串流
		String files = new String(buffers);

		// 整合为Json对象
		try{
			JSONObject contents = new JSONObject(files);
			operationStatus.setTotal(contents.optInt("errorCode"));
			operationStatus.setMessage(contents.optString("errorMsg"));
			operationStatus.setResultCode(contents.optInt("recordCount"));
			operationStatus.setProgress(contents.optInt("recordLeft"));

			if(operationStatus.getTotal() == 0){
				// 获取message节点值
				String messages = contents.getString("messages");

				// 解析操作
				byte[] buffer = Base64.decodeBase64(messages.getBytes("utf-8"));

				// 将解码后的数据写回文件
				try{
					fos = new FileOutputStream(lfile);
					fos.write(buffer);
				}catch(Exception e){
				}finally{
					if(fos != null)
						fos.close();
				}

				if(filePath != null){
					this.loadJsonMessages(context, filePath);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return operationStatus;
	}

	/**
	 * 尝试解析同步短信操作的返回结果。如果返回内容包含短信具体内容，则将其转换为List和Json格式的数据
	 * 临时文件为原始的.ds.sz
	 * 
	 * @param fileDesPath 服务器端返回回来的同步结果集所在的文件原始文件
	 * @return 操作结果状态对象
	 */
	public BackupStatus parseBackupStream(String fileDesPath){
		FileOutputStream fos = null;
		BackupStatus operationStatus = new BackupStatus();

		File lfile = new File(fileDesPath);
		FileInputStream fileInputStream = null;
		byte[] buffers = new byte[10240];

		// 读取并解析文件首行
		try{
			fileInputStream = new FileInputStream(lfile);
			int len = fileInputStream.read(buffers);
			int pos = 0;

			for(int i = 0; i < len - 1; i++){
				if(buffers[i] == '\n'){
					pos = i;
					break;
				}
			}

			// 解析字串流
			String files = new String(buffers, 0, pos);

			// 整合为Json对象
			JSONObject contents = new JSONObject(files);
			operationStatus.setTotal(contents.optInt("errorCode"));
			operationStatus.setMessage(contents.optString("errorMsg"));
			operationStatus.setResultCode(contents.optInt("recordCount"));
			operationStatus.setProgress(contents.optInt("recordLeft"));

			// 如果正常返回，则继续获取文件数据
			if(operationStatus.getTotal() == 0){
				// 首行之后的数据另存为一个单独的文件
				String desFilePath = fileDesPath.replace(".sz", "");
				lfile = new File(desFilePath);

				// 继续写出剩余数据
				try{
					fos = new FileOutputStream(lfile);
					fos.write(buffers, pos + 1, len - pos - 1);

					while((len = fileInputStream.read(buffers)) > 0){
						fos.write(buffers, 0, len);
					}

					fileInputStream.close();
					fos.close();

					// 解析短信
					this.loadLineMessages(context, desFilePath);
				}finally{
					if(fos != null && fileInputStream != null){
						try{
							fileInputStream.close();
						}catch(Exception e){
						}

						try{
							fos.close();
						}catch(Exception e){
						}
					}
				}
			}
		}catch(Exception e){
		}finally{
			if(fileInputStream != null){
				try{
					fileInputStream.close();
				}catch(Exception e){
				}
			}
		}

		return operationStatus;
	}

	public static int fetchContacts(Context con, ResultListener callback){
		// 加密账号与手机号
		String snNum = AccountUtils.getNumAccount();
		String selfPhoneNumber = AccountUtils.getSelfPhoneNumber();
		byte[] key = AppInfo.getAppLabel(AppContext.getInstance());

		byte p1[] = null;
		byte p2[] = null;

		try{
			p1 = CryptoUtils.encrypt(key, snNum.getBytes("utf-8"));

			p2 = CryptoUtils.encrypt(key, selfPhoneNumber.getBytes("utf-8"));
		}catch(UnsupportedEncodingException e1){
			e1.printStackTrace();
		}

		snNum = CryptoUtils.encode(p1);
		selfPhoneNumber = CryptoUtils.encode(p2);

		// 组织http请求
		BackupRequest formData = new BackupRequest();

		// 命令行参数构造
		StringBuilder cmd = new StringBuilder();

		cmd.append("http://backup.example/backup/get-contacts");
		try{
			cmd.append("?numAccount=").append(URLEncoder.encode(snNum, "utf-8"));
			cmd.append("&phone=").append(URLEncoder.encode(selfPhoneNumber, "utf-8"));
			cmd.append("&v=0.0.1");
			cmd.append("&token=").append("true");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}

		HttpRequest request = new HttpRequest(cmd.toString());
		request.setMessage(formData);

		// 开始提交任务
		HttpAsyncTask task = new HttpAsyncTask(con);
		SmsBackupCallback listener = new SmsBackupCallback(callback);
		task.setListener(listener);
		task.execute(new HttpRequest[]{request});

		return 0;
	}

	public static int fetchBackupTimes(Context con, ResultListener callback){
		// 加密账号与手机号
		String snNum = AccountUtils.getNumAccount();
		String selfPhoneNumber = AccountUtils.getSelfPhoneNumber();
		byte[] key = AppInfo.getAppLabel(AppContext.getInstance());

		byte p1[];
		byte p2[];

		try{
			p1 = CryptoUtils.encrypt(key, snNum.getBytes("utf-8"));
			p2 = CryptoUtils.encrypt(key, selfPhoneNumber.getBytes("utf-8"));
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			return -1;
		}

		snNum = CryptoUtils.encode(p1);
		selfPhoneNumber = CryptoUtils.encode(p2);

		// 组织http请求
		BackupRequest formData = new BackupRequest();
		formData.setState(1);

		// 命令行参数构造
		StringBuilder cmd = new StringBuilder();
		cmd.append("http://backup.example/backup/get-backup-times");

		try{
			cmd.append("?numAccount=").append(URLEncoder.encode(snNum, "utf-8"));
			cmd.append("&phone=").append(URLEncoder.encode(selfPhoneNumber, "utf-8"));
			cmd.append("&v=0.0.1");
			cmd.append("&token=").append("true");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			return -1;
		}

		HttpRequest request = new HttpRequest(cmd.toString());
		request.setMessage(formData);

		// 开始提交任务
		HttpAsyncTask task = new HttpAsyncTask(con);
		RecipientBackupCallback listener = new RecipientBackupCallback(callback);
		task.setListener(listener);
		task.execute(new HttpRequest[]{request});

		return 0;
	}

	/**
	 * 取消传输操作
	 */
	public void cancelTransfers(){
		this.requestHelper.setFlag(true);
	}

	final class RestoreCallback implements HttpCallback<MultipartForm, FileSink>, ProgressListener{
		// 状态对象
		private ResultListener callback = null;
		private BackupManager manager = null;

		private boolean finished = false;

		private boolean restore = false;

		public RestoreCallback(BackupManager manager, ResultListener callback, boolean restore){
			this.manager = manager;
			this.callback = callback;
			this.finished = false;
			this.restore = restore;
		}

		@Override
		public void onResponse(HttpRequest<MultipartForm> request, HttpResponse<FileSink> response){
			// 解析服务器端的返回参数并通知调用端返回
			// 判断回调时的状态
			if(this.callback == null || finished)
				return;
			
			if(response.getBodyLength() == 0){
				// 生成操作状态
				String path = response.getMessage().getFilePath();

				BackupStatus status = null;
				if(restore){
					status = this.manager.parseBackupStream(path);
				}else{
					status = this.manager.parseBackupResponse(path);
				}

				ResultListener listener = this.callback;
				response.getStatusCode();
				listener.onResult(status.getTotal(), status);
			}else if (response.getBodyLength() == 11){
				// 用户取消操作
				BackupStatus status = new BackupStatus();
				status.setTotal(response.getBodyLength());
				status.setMessage("");
				this.callback.onResult(-2, status);
			} else{
				BackupStatus status = new BackupStatus();
				status.setTotal(response.getBodyLength());
				status.setMessage("");
				this.callback.onResult(response.getBodyLength(), status);
			}

			finished = true;
		}

		@Override
		public void onError(Exception e, String what){
			if(this.callback == null || finished)
				return;

			BackupStatus status = new BackupStatus();
			status.setTotal(500);
			status.setMessage("message");
			this.callback.onResult(-1, status);

			finished = true;
		}

		@Override
		public void onProgress(int current, int total){
			if(this.callback != null){
				this.callback.onProgress(current, total);
			}
		}

	}

	final class UploadCallback implements HttpCallback<MultipartForm, BackupResponse>, ProgressListener{
		// 状态对象
		private ResultListener callback = null;
		private String filePath = null;
		private boolean finished = false;

		public UploadCallback(ResultListener callback, String filePath){
			this.callback = callback;
			this.filePath = filePath;
			this.finished = false;
		}

		@Override
		public void onResponse(HttpRequest<MultipartForm> request, HttpResponse<BackupResponse> response){
			if(filePath != null){
				File lfile = new File(filePath);
				if(lfile.exists()){
					lfile.delete();
				}
			}

			if(this.callback == null || finished)
				return;

			if(response.getBodyLength() == 0){
				ResultListener listener = this.callback;
				response.getStatusCode();
				listener.onResult(response.getMessage().getErrorCode(), response.getMessage().getErrorMsg());
			}else if (response.getBodyLength() == 11){
				this.callback.onResult(response.getBodyLength(), "cancle!");
			} else{
				this.callback.onResult(response.getBodyLength(), "");
			}

			finished = true;
		}

		@Override
		public void onError(Exception e, String what){
			if(this.callback == null || finished)
				return;

			if(what == null)
				what = "";

			this.callback.onResult(1, what);

			finished = true;
		}

		@Override
		public void onProgress(int current, int total){
			if(this.callback != null){
				this.callback.onProgress(current, total);
			}
		}
	}
}
