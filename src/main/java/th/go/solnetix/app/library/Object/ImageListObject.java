/*
 * The fields are boxed, so an unset id stays null, and Gson leaves it out of the JSON instead of
 * writing 0.
 */
package th.go.solnetix.app.library.Object;

/** One image of a set; its Gson form {id, img} is what the full-screen viewer gets. */
public class ImageListObject {
    private Integer id;
    private String img;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
