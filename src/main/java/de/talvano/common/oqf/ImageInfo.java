package de.talvano.common.oqf;

import java.io.File;

public class ImageInfo {
  File file;
  public int width;
  public int height;
  String mimeType;

  private ImageInfo(File file, int width, int height,String mimeType) {
    this.file = file;
    this.width = width;
    this.height = height;
    this.mimeType = mimeType;
  }

  /**
   * This is a COPY (not a clone), that can be changed without affecting <code>this</code>.
   * It is only possible change <code>width</code> and <code>height</code>
   * @return The copy
   */
  public ImageInfo createCopy() {
    return new ImageInfo(file,width,height,mimeType);
  }
}
