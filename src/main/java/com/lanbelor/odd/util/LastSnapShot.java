/*
 * Mutable holder for one snapshot's identifiers, document bytes, MD5 string and version number,
 * with plain getters and setters and a summary string.
 */
package com.lanbelor.odd.util;

public class LastSnapShot {
	/**
	 * Every field starts empty: the strings and the byte array are null and the version is 0 until
	 * a setter runs.
	 */
	private String lastSnapShotUniqueId = null;
	private String lastSnapShotUUID = null;
	private byte[] lastSnapShotBinaryDoc = null;
	private String lastSnapShotDocMd5String = null;
	private int version = 0;
	public String getLastSnapShotUniqueId() {
		return lastSnapShotUniqueId;
	}
	public void setLastSnapShotUniqueId(String lastSnapShotUniqueId) {
		this.lastSnapShotUniqueId = lastSnapShotUniqueId;
	}
	public String getLastSnapShotUUID() {
		return lastSnapShotUUID;
	}
	public void setLastSnapShotUUID(String lastSnapShotUUID) {
		this.lastSnapShotUUID = lastSnapShotUUID;
	}
	public byte[] getLastSnapShotBinaryDoc() {
		return lastSnapShotBinaryDoc;
	}
	/**
	 * Stores the caller's array reference itself, so later changes to that array show through the
	 * getter.
	 */
	public void setLastSnapShotBinaryDoc(byte[] lastSnapShotBinaryDoc) {
		this.lastSnapShotBinaryDoc = lastSnapShotBinaryDoc;
	}
	public String getLastSnapShotDocMd5String() {
		return lastSnapShotDocMd5String;
	}
	public void setLastSnapShotDocMd5String(String lastSnapShotDocMd5String) {
		this.lastSnapShotDocMd5String = lastSnapShotDocMd5String;
	}		
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	@Override
	public String toString() {
		// Prints the byte array's length rather than its content, and 0 when the array is null;
		// for a 3-byte document the last entry reads lastSnapShotBinarySize :3.
		return "LastSnapShot :\n\t\t\t\t lastSnapShotUniqueId :" + lastSnapShotUniqueId
				+ "\n\t\t\t\t lastSnapShotUUID :" + lastSnapShotUUID + "\n\t\t\t\t lastSnapShotDocMd5String :"
				+ lastSnapShotDocMd5String  + "\n\t\t\t\t version :" + version + "\n\t\t\t\t lastSnapShotBinarySize :"
				+ (lastSnapShotBinaryDoc == null ? "0" : lastSnapShotBinaryDoc.length);
	}	
}
