/*
 * Mutable pair of a scanned result string and an int source value, set together by the constructor
 * and read or replaced separately through the getters and setters; neither field is validated.
 */
package cn.galritra.data.event;

public class ScanResultEvent {
    private String scanResult;
    private int typeSource;

    public int getTypeSource() {
        return typeSource;
    }
    public void setTypeSource(int typeSource) {
        this.typeSource = typeSource;
    }

    public ScanResultEvent(String scanResult, int typeSource) {
        this.scanResult = scanResult;
        this.typeSource = typeSource;
    }
    public String getScanResult() {
        return scanResult;
    }
    public void setScanResult(String scanResult) {
        this.scanResult = scanResult;
    }
}
