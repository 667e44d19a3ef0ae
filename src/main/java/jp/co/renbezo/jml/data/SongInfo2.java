/*
 * Mutable holder for three ranked entries shown together (first, second and third) plus a primary
 * index. Each entry has a rank, a title, an artist, a tie-up and a Boolean flag. Every value is
 * set and read through plain accessors, and reset returns the fifteen entry fields to their
 * initial values of 0, empty string and false.
 */
package jp.co.renbezo.jml.data;

public class SongInfo2 extends PickUpItem {
    /**
     * primaryIndex has only a setter in this class, and reset does not touch it, so it keeps its
     * value across resets.
     */
    private int primaryIndex = 0;
    private int primaryRank = 0;
    private String primaryTitle = "";
    private String primaryArtist = "";
    private String primaryTieup = "";
    /**
     * The flags are boxed Booleans, so the setters accept null, and the getters then return null.
     */
    private Boolean primaryFlag = false;
    private int secondRank = 0;
    private String  secondTitle = "";
    private String secondTieup = "";
    private String secondArtist = "";
    private Boolean secondFlag = false;
    private int thirdRank = 0;
    private String  thirdTitle = "";
    private String thirdTieup = "";
    private String thirdArtist = "";
    private Boolean thirdFlag = false;

    public void setPrimaryIndex(int index){        this.primaryIndex = index; }
    public int getPrimaryRank() {
        return primaryRank;
    }
    /**
     * The setters store values as given, with no check that ranks are positive or that strings are
     * non-null, so a null title can be read back.
     */
    public void setPrimaryRank(int primaryRank) {
        this.primaryRank = primaryRank;
    }
    public String getPrimaryTitle() { return primaryTitle; }
    public void setPrimaryTitle(String primaryTitle) {
        this.primaryTitle = primaryTitle;
    }
    public String getPrimaryArtist() {
        return primaryArtist;
    }
    public void setPrimaryArtist(String primaryArtist) {
        this.primaryArtist = primaryArtist;
    }
    public String getPrimaryTieup() {
        return primaryTieup;
    }
    public void setPrimaryTieup(String primaryTieup) { this.primaryTieup = primaryTieup; }
    public Boolean getPrimaryFlag() {
        return primaryFlag;
    }
    public void setPrimaryFlag(Boolean primaryFlag) {
        this.primaryFlag = primaryFlag;
    }

    public int getSecondRank() {
        return secondRank;
    }
    public void setSecondRank(int secondRank) {
        this.secondRank = secondRank;
    }
    public String getSecondTitle() { return secondTitle; }
    public void setSecondTitle(String secondTitle) {
        this.secondTitle = secondTitle;
    }
    public String getSecondArtist() {
        return secondArtist;
    }
    public void setSecondArtist(String secondArtist) {
        this.secondArtist = secondArtist;
    }
    public String getSecondTieup() {
        return secondTieup;
    }
    public void setSecondTieup(String secondTieup) { this.secondTieup = secondTieup; }
    public Boolean getSecondFlag() {
        return secondFlag;
    }
    public void setSecondFlag(Boolean secondFlag) {
        this.secondFlag = secondFlag;
    }

    public int getThirdRank() {
        return thirdRank;
    }
    public void setThirdRank(int rank) {
        this.thirdRank = rank;
    }
    public String getThirdTitle() { return thirdTitle; }
    public void setThirdTitle(String title) { this.thirdTitle = title; }
    public String getThirdArtist(){
        return thirdArtist;
    }
    public void setThirdArtist(String artist){ this.thirdArtist = artist; }
    public String getThirdTieup() {
        return thirdTieup;
    }
    public void setThirdTieup(String tieup) {
        this.thirdTieup = tieup;
    }
    public Boolean getThirdFlag() {
        return thirdFlag;
    }
    public void setThirdFlag(Boolean flag) {
        this.thirdFlag = flag;
    }

    /**
     * リセットする
     */
    public void reset(){
        // The values match the field initializers, so after a reset the object reads the same as a
        // newly constructed one, apart from primaryIndex and any state held by PickUpItem.
        this.primaryRank  = 0;
        this.primaryTitle = "";
        this.primaryArtist = "";
        this.primaryTieup = "";
        this.primaryFlag = false;

        this.secondRank  = 0;
        this.secondTitle = "";
        this.secondArtist = "";
        this.secondTieup = "";
        this.secondFlag = false;

        this.thirdRank  = 0;
        this.thirdTitle = "";
        this.thirdArtist = "";
        this.thirdTieup = "";
        this.thirdFlag = false;
    }
}
