/*
 * Mutable bean of segment, file, sender, addressee, checksum and timestamp fields. Its getters and
 * setters do no validation and no copying.
 */
package barcode.pdf417;

public final class PDF417ResultMetadata {
	private int segmentIndex;
	private String fileId;
	private boolean lastSegment;
	/**
	 * -1 marks the count as not set. segmentIndex has no such marker and starts at 0.
	 */
	private int segmentCount = -1;
	private String sender;
	private String addressee;
	private String fileName;
	private long fileSize;
	private int checksum;
	private long timestamp;
	private int[] optionalData;

	/**
	 * timestamp, fileSize and checksum also start at -1, so a caller can tell an unset value from
	 * a real zero.
	 */
	public PDF417ResultMetadata() {
		timestamp = -1;
		fileSize = -1;
		checksum = -1;
	}

	public String getAddressee() {
		return addressee;
	}

	public int getChecksum() {
		return checksum;
	}

	public String getFileId() {
		return fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Deprecated
	public int[] getOptionalData() {
		// Returns the stored array itself, so changes made by the caller show up in this object.
		return optionalData;
	}

	public int getSegmentCount() {
		return segmentCount;
	}

	public int getSegmentIndex() {
		return segmentIndex;
	}

	public String getSender() {
		return sender;
	}

	public long getFileSize() {
		return fileSize;
	}

	public boolean isLastSegment() {
		return lastSegment;
	}

	public void setAddressee(String addressee) {
		this.addressee = addressee;
	}

	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLastSegment(boolean lastSegment) {
		this.lastSegment = lastSegment;
	}

	@Deprecated
	public void setOptionalData(int[] optionalData) {
		this.optionalData = optionalData;
	}

	public void setSegmentCount(int segmentCount) {
		this.segmentCount = segmentCount;
	}

	public void setSegmentIndex(int segmentIndex) {
		this.segmentIndex = segmentIndex;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

}
