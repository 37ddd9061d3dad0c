package unnamed;

import survol.FM.FM;

/** Image loaded asynchronously and cached. Holds its dimensions even when pixels are unavailable. */
public class ImageSprite extends CacheEntry implements StringListener {
    public static ObjectCache cache = new ObjectCache(5* FM.highBit-32, "Lori");
    /** Pixel data or an object to hold same. */
    public Object image;
    public LoadTask loader;
    /** Incremented on network/load failure to retry. Zero means no error or just doing the round trip. */
    public int attempts;
    /** Titled width and height used for layout before image load completes or if it fails. */
    public int[] dimensions = new int[2];
    public boolean preload;

    @Override
    public final String toString() { return "LorI"+dimensions[0] +"x"+dimensions[1]; }

    /** Parse the dimensions from the name and begin loading if they parse. */
    public ImageSprite(String name, boolean nonFull) {
        key = name;
        preload = nonFull;
        // Loading starts only when a size parses from the name. Otherwise the dimensions stay 0
        // and loadImage returns null.
        if (UiUtil.parseSize(name,dimensions))
            startLoad();
    }

    /** Initiate image load: through a download task, or directly where that isn't supported. */
    private final void startLoad() {
        if (!Draw.isSupported()) {
            image = Draw.loadResource(key);  return;
        }
        // After more than 3 attempts the task gets flags 0, which enables the connect retry loop
        // in LoadTask.connect.
        int mode = attempts > 3? 0 : 1;
        loader = new LoadTask(key, mode, this);
        if (loader==null) { FM.print("NO LodI!");  onSelect("ris"); }
        else {
            loader.preload = preload;
            loader.start();
        }
    }


    /** Called when download succeeds, hits EOF, etc. Can retry download from here. */
    public final void onSelect(String status) {
        // A null status comes from a deferred retry and restarts the load.
        if (status==null) startLoad();
        else if (status.length()==3 && ++attempts<8) {
            int delay = 5+attempts*2;
            if (HttpReader.isThrottled()) { attempts--; delay=33; }
            new DeferredCall(this,delay,null);
        }
        else if (getImage()==null) {
            FM.print(toString()+" gup "+status);
            if (owner!=null) super.remove();
        }
    }

    /** Return the image, collecting it from a finished load task. */
    public final Object getImage() {
        // result stays -1 until the task finishes. A result of 0 converts the reader's bytes once.
        // Any other code drops the loader and keeps the previous image.
        synchronized(this) {
            // Without Draw support the image comes from loadResource, and a height below 1 counts
            // as not loaded.
            if (!Draw.isSupported() && Draw.getImageHeight(image)<1) return null;
            if (loader==null || loader.result<0) return image;
            if (loader.result==0) image=Draw.createImageFrom(loader.reader);
            loader = null;
            return image;
        }
    }

    /** Create or scavenge from cache. */
    public static ImageSprite loadImage(String url, boolean nonFull) {
        boolean useCache =  nonFull || FM.highBit>9;
        ImageSprite image = !useCache? null : (ImageSprite)cache.find(url);
        if (image!=null) return image;
        image = new ImageSprite(url,nonFull);
        // A height below 1 means the name held no size, so nothing is returned or cached.
        if (1>image.dimensions[1]) return null;
        if (useCache) cache.add(image);
        return image;
    }

    public final void release() {}
}
