/*
 * Splits a file into 409600-byte packages for upload. The constructor derives the size, the MD5
 * and the package count, and callers step packageSeq from 1 to getTotalPackageNum. For the current
 * packageSeq, getUrl carries the parameters from getPath, getLength gives the package size and
 * openStream loads that package into memory.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.ResponseBody;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.Md5Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class MultiSegmentRequest extends BaseRequest implements ResponseBody {
	// 文件总字节数
	private int totalFileSize; 
	// 该文件总共被拆分成了多少个数据包,最常用的情况应当是totalPackageNum==1
	private int totalPackageNum; 
	// 当前正在上传的数据包的序列号，1...totalPackageNum, 最常用的情况应当是packageSeq==1
	private int packageSeq; 
	// 文件名, 包含扩展名
	private String fileName;
	// 文件资源的全路径
	private String filePath;
	// 文件的MD5校验码，用于校验文件的正确性。
	private String md5; 
	// 建议块大小: 1B=Byte, 1KB=1024B, 1MB=1024KB, 1GB=1024MB, 1TB=1024GB
	// 该块不宜过小，过小了会导致上传太频繁，但也不要过大,因为太大上传失败后重传的代价太大
	// 暂定为400K
	private int blockSize;
	
	private InputStream blockStream;
	
	public MultiSegmentRequest(String srcImgPath) {
		// These starting values are overwritten below. packageSeq starts at 1 because packages are
		// numbered from one.
		totalFileSize = 0; 
		totalPackageNum = 0; // 该文件总共被拆分成了多少个数据包,最常用的情况应当是totalPackageNum==1
		packageSeq = 1; // 当前正在上传的数据包的序列号，1...
		filePath = srcImgPath;
		totalFileSize = (int)FileUtils2.getFileSize(srcImgPath);
		md5 = Md5Util.md5File(new File(srcImgPath));
		
		blockSize = 50*1024*8; // 400K
		// For example, a file of exactly 409600 bytes gives 1 package, while 409601 bytes gives 2
		// packages, the last holding one byte.
		totalPackageNum = totalFileSize/blockSize + (totalFileSize%blockSize==0?0:1);
		fileName = new File(srcImgPath).getName();
		
		// The stored URL reflects packageSeq 1, while getUrl recomputes it from the current
		// fields.
		setUrl(getUrl());
		setMethod("POST");
	}
	
	public int getTotalPackageNum() {
		return totalPackageNum;
	}
	public int getPackageSeq() {
		return packageSeq;
	}
	public void setPackageSeq(int packageSeq) {
		this.packageSeq = packageSeq;
	}
	@Override
	public String getUrl() {
		return "http://media.wine.y.sdo.com/upload/segment-multi.json?" + getPath();
	}

	@Override
	public long getLength() {
		// For example, for a 409601-byte file, package 2 is 409601 - 1*409600 = 1 byte.
		if (packageSeq == totalPackageNum) {
			return totalFileSize - (packageSeq-1)*blockSize;
		}
		return blockSize;
	}

	@Override
	public InputStream openStream() {
		FileInputStream fis = null;
		try {
			byte[] blockBuf = null;
			if (packageSeq == totalPackageNum) {
				blockBuf = new byte[totalFileSize - (packageSeq-1)*blockSize];
			} else {
				blockBuf = new byte[blockSize];
			}
			fis = new FileInputStream(filePath);
			
			byte[] tmpBlock = new byte[blockSize];
			// 跳过之前已经处理过的多个block,以便seek到正确的位置
			for (int i=0; i<packageSeq-1; i++) {
				fis.read(tmpBlock, 0, blockSize);
			}
			fis.read(blockBuf, 0, blockBuf.length);
			blockStream = new ByteArrayInputStream(blockBuf);

		} catch (Exception e) {
			e.printStackTrace();
			// blockStream is cleared before rethrowing, so a block from an earlier call is not
			// left behind after a failed read.
			blockStream = null;
			throw new RuntimeException(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return blockStream;
	}
	
	@Override
	public String getPath() {
		StringBuilder sb = new StringBuilder();
		sb.append("sdid=")
		.append(AccountUtils.getNumAccount())
		.append("&totalPkgNum=")
		.append(totalPackageNum)
		.append("&pkgSeq=")
		.append(packageSeq)
		.append("&totalFileSize=")
		.append(totalFileSize)
		.append("&fileName=")
		.append(fileName)
		.append("&md5=")
		.append(md5)
		.append("&blockSize=")
		.append(blockSize);
		
		return sb.toString();
	}
}
