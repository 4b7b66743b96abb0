package com.velvebex.viewer.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
* A file stream which adds random access reading of
* password encripted files using AES alg.
* 
* The file is encrypted using AES-CTR. The decrypt key is the MD5 digest of
 * HEX_KEY plus a secret password, the IV is the MD5 digest of that key.
 * Every block of FILE_BLOCK_SIZE bytes is decrypted on its own. The last byte
 * of the file holds the number of trailing bytes that are not content.
* 
*/

public class AESCipher   {
	
	RandomAccessFile _raf = null;
	long _pos=0;		// current file pointer
	long totalBytes = 0;
	
	Cipher decipher;
	
	// how many bytes do we read from the encrypted file at once
	private static final int FILE_BLOCK_SIZE = 64; 
	
	
	private static final int HEADER_SIZE = 20;
	
	private static final int PARTIAL_SIZE = 8192;
	
	// crypto specs 
	private static final String CRYPT_ALG = "AES";
    private static final String CRYPT_TRANS = CRYPT_ALG+"/CTR/NoPadding";
    private static final int BLOCK_SIZE = 16;
    private static final String RANDOM_ALG = "SHA1PRNG";
    
    // Message for Missing JCE policy files
    private static final String JCE_EXCEPTION_MESSAGE = "Please make sure you have installed the \"Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files\" you can download it here (http://java.sun.com/javase/downloads/index.jsp).";
    
    /**
     * Hex key that, together with a password, builds the decrypt key
     */
    private static final String HEX_KEY = "26c30313bb1f7e1e063d38ca44058bdf";
  
    private static final String[] EXT_FILES_PARTIAL = {
    													".JPG", 
														".PNG" ,
														".GIF" , 
														".JPEG"
    };
    
    private static final String[] EXT_FILES_TOTAL = {
														".PDF" ,
														".HTM",
														".HTML",
														".XML",
														".CSS",
														".JS"
    };
        
    public static final String[] NAME_FILES_CRC32 = {
    												 "COMPLETE/BOOK/XML/BOOK.XML", 
    												 "COMPLETE/PUBLICATION.HTML",
    												 "COMPLETE/PAGE001.HTML",
    												 "COMPLETE/BOOK/COVER.JPG"
    };
    
    private static List<String> nameFilesCrc32List;
    private static List<String> extFilesPartialList = Arrays.asList(EXT_FILES_PARTIAL);
    private static List<String> extFilesTotalList = Arrays.asList(EXT_FILES_TOTAL);
    
    protected static void debug(String method) {
	}
	
	protected static void debug(String method, byte[] array) {
		StringBuilder sb = new StringBuilder();
		sb.append(method).append("[");
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]).append(i < array.length - 1 ? ", " : "]");
		}
		System.out.print(sb.toString());
	}
	
	protected static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (int i = 0; i < arrays.length; i++) {
			length += arrays[i].length;
		}
		byte[] result = new byte[length];
		int currentIndex = 0;
		for (int i = 0; i < arrays.length; i++) {
			System.arraycopy(arrays[i], 0, result, currentIndex, arrays[i].length);
			currentIndex += arrays[i].length;
		}
		return result;
	}

    /**
     * Generates randomBytes.
     * 
     * @param len
     * @throws GeneralSecurityException 
     */
    protected static byte[] generateRandomBytes(int len) throws GeneralSecurityException {
        byte[] randomBytes;
        try {
            SecureRandom.getInstance(RANDOM_ALG);
            SecureRandom rnd = SecureRandom.getInstance(RANDOM_ALG);
            randomBytes = new byte[len];
            rnd.nextBytes(randomBytes);
        }
                
        catch (GeneralSecurityException e){
            throw new GeneralSecurityException(JCE_EXCEPTION_MESSAGE, e);
        }       
        return randomBytes;
    }
    
    /**
     * Converts a hex string to bytes.
     * 
     * @param hexString
     */
    protected static byte[] generateAESKey(String hexString) {
    	  int len = hexString.length();
    	  
    	  byte[] data = new byte[len / 2];
    	  
    	  char[] a = hexString.toCharArray();
    	  for (int i = 0; i < a.length; i += 2) {
    		  data[i / 2] = (byte) Integer.parseInt(new StringBuilder(2).append(a[i]).append(a[i + 1]).toString(), 16);
    	  }
    	  
    	return data;
    }

    public static byte[] hexToByteArray(String hex) {
      	
       return generateAESKey(hex);
    }
    
    protected static byte[] generateIV() throws GeneralSecurityException{
        return generateRandomBytes(BLOCK_SIZE);
    }
        
    /**
     * Single read from input stream into b. Fails if b is not filled.
     * @param in
     * @param b
     * @throws IOException
     */
    protected static void readBytes(InputStream in, byte[] b) throws IOException{
        int r = in.read(b);
        if (r != b.length){
            throw new IOException ("Unexpected end of file.");
        }
    }

	public AESCipher(String key, String sFile, String opt) throws IOException, GeneralSecurityException {
		_raf = new RandomAccessFile(sFile, opt);
		
		try {
			
			// derive the key and the IV from HEX_KEY and the password
            MessageDigest sha = MessageDigest.getInstance("MD5");
            
            String hexString = AESCipher.HEX_KEY; 
            byte[] messageInHex = hexToByteArray(hexString);
            byte[] password = key.getBytes();

            byte[] key1 = concat(messageInHex, password);
            sha.reset(); 
            key1 = sha.digest(key1);
            
            sha.reset();
            byte[] iv = sha.digest(key1);
            
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKey = new SecretKeySpec(key1, CRYPT_ALG);
            
            decipher = Cipher.getInstance(CRYPT_TRANS, "BC");

            // Initialize the cipher for DECRYPT mode
            decipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            
            // the last byte tells how many trailing bytes are not content
            _raf.seek(_raf.length() - 1);
            int byteFilesize = _raf.read();
            totalBytes = _raf.length() - byteFilesize - 1;
            
            _raf.seek(0);
        } 
		catch (InvalidKeyException e){
			_raf.close();
            throw new GeneralSecurityException(JCE_EXCEPTION_MESSAGE, e);
        }
		catch (GeneralSecurityException | IOException e) {
			_raf.close();
			throw e;
		}
	}
	public void seek(long pos) throws IOException {
		_pos=pos;
		_raf.seek(_pos);
	}

	public void skip(int off) throws IOException 
    {
		
		_pos += (_pos + off > totalBytes ? (int)(off - (_pos + off - totalBytes)): off);
		
		_raf.seek(_pos);
	}
	
	public long skip(long off) throws IOException 
    {
		long realOff = off;
		
		if((_pos + off) > totalBytes)
			realOff -= (_pos + off) - totalBytes;
		
		_pos += realOff;
		_raf.seek(_pos);
		
		return realOff;
	}
	
	public void close() throws IOException {
		_raf.close();
	}
	
	public long length() {
		return totalBytes;
	}
	
	public int read(byte[] b) throws IOException, IllegalBlockSizeException, BadPaddingException {
		return read(b,0,b.length);
	}
	
	public int read(byte[] b, int offset, int length) throws IOException, IllegalBlockSizeException, BadPaddingException {
		
		// stop reading at EOF
		if (_pos == totalBytes) 
			return -1;

		long iniPos = _pos; // save original pos
		long expectedLength = length; // how much bytes we want to read
		
		// pos of the current block
		long curBlockPos = (_pos / FILE_BLOCK_SIZE) * FILE_BLOCK_SIZE; 
		byte[] buffer = new byte[FILE_BLOCK_SIZE];

		// number of the last and first block
		long lastBlockNb = (long) Math.ceil((double) totalBytes /  FILE_BLOCK_SIZE) ;
		long firstBlockNb = (long) Math.ceil((double) _pos /  FILE_BLOCK_SIZE);
		
		// number of blocks to read from
		long totalBlocks = Math.min(lastBlockNb - firstBlockNb, (long) Math.ceil((double) length / FILE_BLOCK_SIZE));

		// position of the next byte to copy
		long curPos = _pos;
		
		long numBytesRead = 0;
		for (int currentBlock = 0; currentBlock <= totalBlocks; currentBlock++) {
			
			_raf.seek(curBlockPos);
			numBytesRead += _raf.read(buffer);
			
			if(numBytesRead <= 0)
				break;
			
			buffer = decipher.doFinal(buffer);
			
			// offset of the current position inside the block
			int blockOffset = (int) (curPos - curBlockPos);
			
			// how much bytes to read in this iteration
			long numBytesToRead = Math.min(FILE_BLOCK_SIZE - blockOffset, length);
			
			// copy the block plain buffer content to the target array
			System.arraycopy(buffer, blockOffset, b, (int) (offset + (expectedLength - length)), (int) Math.max(0, Math.min(totalBytes - curPos, numBytesToRead)));
			
			if (currentBlock < totalBlocks) {
				// advance past the copied bytes
				curPos += numBytesToRead;
				
				// bytes still to copy
				length -= numBytesToRead;
			}
			
			curBlockPos = (curPos / FILE_BLOCK_SIZE) * FILE_BLOCK_SIZE; // go to beginning of block
		}
		
		// move the file pointer past the read bytes
		_pos = Math.min(_pos + Math.min(numBytesRead, expectedLength), totalBytes);
		_raf.seek(_pos); 

		return (int) Math.max(0, _pos - iniPos);
	}

	public long tell() {
		try {
			long pos = Math.min(_pos, totalBytes);
			return (pos < 0 ? 0 : pos);
		} catch (Exception e) {
            Log.d("tell", e.getMessage());
        }

        return 0;
	}

	public FileChannel getChannel() {
		return _raf.getChannel();
	}

	public long getFilePointer() {
		return _pos;
	}
	
	public static boolean isEncripted(String name){
		String ext = "";
		
		if(name.lastIndexOf(".") > -1)
			ext = name.substring(name.lastIndexOf(".")).toUpperCase();
		
		return extFilesPartialList.indexOf(ext) > - 1 | extFilesTotalList.indexOf(ext) > - 1;
	}
	
	private final static char[] hexArray = "0123456789abcdef".toCharArray();
	public static String byteToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
	
	
	public static long getCRC32(String chain){
	    
		return getCRC32(new ByteArrayInputStream(chain.getBytes()));
	}

	/*
	* Returns crc32 of the contents of the given stream.
	* By repetitive calls of update methods the contents are 
	* fed to CRC32. After the stream is read 
	* getValue provides crc32 as a value of long datatype. 
	*/
	public static long getCRC32(InputStream in)
	{
	    
	    Checksum checksum = new CRC32();
	    final byte[] buffer = new byte[4096];
	
	    try {

	        int length;
	        while ((length = in.read(buffer)) != -1) {

	            //update the current checksum with the specified array of bytes
	            checksum.update(buffer, 0, length);
	        }

	        //get the current checksum value and return it
	        return checksum.getValue();

	    } catch (Exception e) {
	        e.printStackTrace();
	        return 0;
	    }
	}
	
}//end of class
