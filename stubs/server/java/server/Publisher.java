/*
 * The publisher's side of the book format, for the server stand-in: makes each sample book's PDF
 * from its page texts and outline (PDFBox), encrypts it as AESCipher reads it, writes the ".idx"
 * search index with the page texts DES-encrypted as DESCipher reads them, and zips the book's
 * resource folder into its ".res".
 */
package server;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Turns one catalog entry into the book's three files in filesDir. write renders the page texts as
 * 420 by 595 pages with an optional nested outline, then encrypts that PDF with AES in CTR mode.
 * The key is the MD5 of the hex-decoded key followed by the id's bytes, and the IV is the MD5 of
 * that key. The data is zero-padded to 64-byte blocks, each block is passed alone to doFinal,
 * which restarts from the IV, and one trailing byte holds the pad count. The index zips each
 * page's text, DES-encrypted with the first 8 bytes of the id's MD5. The resource folder is
 * zipped, with subfolders named ".zip" nested as zips; a missing folder gives empty resources and
 * markups XML.
 */
class Publisher {
	private static final int BLOCK = 64;
	private final byte[] hexKey;
	private final File resDir;
	private final File filesDir;

	Publisher(String hexKey, File resDir, File filesDir) {
		this.hexKey = new byte[hexKey.length() / 2];
		for (int i = 0; i < this.hexKey.length; i++) this.hexKey[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
		this.resDir = resDir;
		this.filesDir = filesDir;
		filesDir.mkdirs();
	}

	File file(String name) {
		return new File(filesDir, name);
	}

	/** Writes "<id>", "<id>.idx" and "<id>.res"; gives their lengths. */
	long[] write(JSONObject pub) throws Exception {
		String id = pub.getString("publicationId");
		JSONArray pages = pub.optJSONArray("pages");
		if (pages == null) pages = new JSONArray();
		Files.write(file(id).toPath(), encrypt(id, pdf(pub, pages)));
		Files.write(file(id + ".idx").toPath(), index(id, pages));
		Files.write(file(id + ".res").toPath(), resources(new File(resDir, id)));
		return new long[] { file(id).length(), file(id + ".idx").length(), file(id + ".res").length() };
	}

	private static byte[] pdf(JSONObject pub, JSONArray pages) throws Exception {
		PDDocument doc = new PDDocument();
		try {
			doc.getDocumentInformation().setTitle(pub.getString("title"));
			for (int i = 0; i < pages.length(); i++) {
				PDPage page = new PDPage(new PDRectangle(420, 595));
				doc.addPage(page);
				PDPageContentStream content = new PDPageContentStream(doc, page);
				content.beginText();
				content.setFont(PDType1Font.HELVETICA, 14);
				content.setLeading(20);
				content.newLineAtOffset(40, 540);
				for (String line : pages.getString(i).split("\n")) {
					content.showText(line);
					content.newLine();
				}
				content.endText();
				content.close();
			}
			JSONArray outline = pub.optJSONArray("outline");
			if (outline != null) {
				PDDocumentOutline root = new PDDocumentOutline();
				doc.getDocumentCatalog().setDocumentOutline(root);
				addOutline(doc, root, outline);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			doc.save(bytes);
			return bytes.toByteArray();
		} finally {
			doc.close();
		}
	}

	private static void addOutline(PDDocument doc, PDOutlineNode parent, JSONArray items) throws Exception {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			PDOutlineItem entry = new PDOutlineItem();
			entry.setTitle(item.getString("title"));
			entry.setDestination(doc.getPage(item.getInt("page")));
			parent.addLast(entry);
			if (item.has("children")) addOutline(doc, entry, item.getJSONArray("children"));
		}
	}

	/** AESCipher's format: each 64-byte block encrypted alone, then the count of padding bytes. */
	byte[] encrypt(String id, byte[] plain) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(hexKey);
		byte[] key = md5.digest(id.getBytes());
		byte[] iv = MessageDigest.getInstance("MD5").digest(key);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		int padding = (BLOCK - plain.length % BLOCK) % BLOCK;
		byte[] padded = Arrays.copyOf(plain, plain.length + padding);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int pos = 0; pos < padded.length; pos += BLOCK) out.write(cipher.doFinal(padded, pos, BLOCK));
		out.write(padding);
		return out.toByteArray();
	}

	/** One entry per 1-based page: its text, lines ending in CRLF, DES-encrypted with the id's key. */
	static byte[] index(String id, JSONArray pages) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(md5, 8), "DES"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < pages.length(); i++) {
			zip.putNextEntry(new ZipEntry(String.valueOf(i + 1)));
			zip.write(cipher.doFinal(pages.getString(i).replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8)));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** The folder's files as zip entries; a folder name ending in ".zip" becomes a nested zip. */
	private static byte[] resources(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		if (dir.isDirectory()) addFolder(zip, dir, "");
		else {
			putEntry(zip, "resources.xml", "<resources/>".getBytes(StandardCharsets.UTF_8));
			putEntry(zip, "markups.xml", "<markups/>".getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void addFolder(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory() && f.getName().endsWith(".zip")) {
				ByteArrayOutputStream nested = new ByteArrayOutputStream();
				ZipOutputStream inner = new ZipOutputStream(nested);
				addFolder(inner, f, "");
				inner.close();
				putEntry(zip, prefix + f.getName(), nested.toByteArray());
			} else if (f.isDirectory()) {
				addFolder(zip, f, prefix + f.getName() + "/");
			} else {
				putEntry(zip, prefix + f.getName(), Files.readAllBytes(f.toPath()));
			}
		}
	}

	private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/** A plain placeholder image: one solid colour. */
	static byte[] png(String color, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(Integer.parseInt(color, 16)));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
