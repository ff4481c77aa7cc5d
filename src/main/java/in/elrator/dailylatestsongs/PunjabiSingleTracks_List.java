/*
 * Holds one track's song, singer, image and released strings; DataSnapshot.getValue builds it with
 * the empty constructor and fills the fields named like a node's keys.
 */
package in.elrator.dailylatestsongs;

public class PunjabiSingleTracks_List
{

    public String song;
    public String singer;
    public String image;
    public String released;

    public PunjabiSingleTracks_List() {
    }
    public String getSong() {
        return song;
    }

    public String getSinger() {
        return singer;
    }

    public String getImage() {
        return image;
    }

    public String getReleased() {
        return released;
    }
}
