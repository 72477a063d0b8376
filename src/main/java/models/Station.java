/*
 * A serializable station. When recording is true it is a local recording file, and its id and url
 * are that file's path.
 */
package models;

import java.io.Serializable;

public class Station implements Serializable {
    public String id;
    public String name;
    public String url;
    public String imageUrl;
    public String logoUrl;
    public String frequency;
    public String header;
    public String description;
    public String meta;
    public boolean recording;
}
