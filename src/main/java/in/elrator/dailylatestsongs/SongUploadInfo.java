/*
 * Holds three public strings set only by the constructor; getsongName returns the emailId field,
 * and getsongURL returns songURL.
 */
package in.elrator.dailylatestsongs;

public class SongUploadInfo
{

    public String emailId;
    public String songURL;
    public String nameid;

    public SongUploadInfo(String emailId, String songUrl,String nameid) {
        this.emailId = emailId;
        this.songURL = songUrl;
        this.nameid=nameid;
    }
    public String getNameid(){
        return nameid;
    }
    public String getsongName() {
        return emailId;
    }

    public String getsongURL() {
        return songURL;
    }
}
