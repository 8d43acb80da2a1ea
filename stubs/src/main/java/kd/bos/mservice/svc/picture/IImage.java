// Stand-in for the platform: a picture control whose image is given by URL.
package kd.bos.mservice.svc.picture;

public interface IImage {

    void setUrl(String url);
}
