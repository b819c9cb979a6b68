/*
 * Holds the geometry of one image placed on a canvas: its source size, centre, per-axis scale,
 * rotation and zoom, plus a mutable ARGB_8888 copy of its bitmap and a preview Uri. The border
 * methods derive the scaled, unrotated bounding box from centre and scale, and
 * radiusOfCurrentObject gives half its diagonal. Six handle centres (scale, rotation, up, down,
 * reflection, cancel) sit around that box while isOnOnScreen() holds; otherwise they cluster
 * around the CENTER_OF_DJOSTIC point near the top-right corner of the main bitmap. The is...Area
 * tests compare a touch point with those centres using BUTTON_RADIUS. putScale and putRotation
 * turn a drag relative to the scale or rotation handle into new scale and rotation values,
 * starting from values the caller passes in.
 */
package ellalor.lanleria.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import ellalor.lanleria.BitmapParamHelper;

public class SimpleObject {
    /**
     * Divided by preScaleZoom in the two constructors that take it, so a larger pre-scale gives
     * smaller handles in bitmap units; for example, preScaleZoom 2 gives a radius of 23.
     */
    private final float DEFAULT_BUTTON_RADIUS = 46;
    public Bitmap bitmap;
    public Uri previewUri;
    public long id;
    public float preScaleZoom;
    public float sizeXofDisplay, sizeYofDisplay;
    public float mainBitmapWidth , mainBitmapHeight;
    public float CENTER_OF_DJOSTIC_X, CENTER_OF_DJOSTIC_Y;
    public final float MIN_ZOOM = 0;
    public int imgId;
    public int prevId;
    public long dataBaseId;
    public float lenghX;
    public float lenghY;
    public float rotation;
    public float scaleX;
    public float scaleY;
    public float centerX, centerY;
    public float zoom;
    public boolean IS_IN_CURRENT_AREA;
    public boolean IS_CURRENT_OBJECT; // if thw object go the movement
    public boolean UP, DELETE, DOWN;  // управление перемещением сортеровки
    public final int REFLECTION_MOD_OFF = 38;
    public final int REFLECTION_MOD_ON = 39;
    public int REFLECTION_MOD = REFLECTION_MOD_OFF;
    /**
     * Radius of every handle's touch circle, and the unit by which handles are offset from the
     * box. The no-argument constructor leaves it at 0.
     */
    private float BUTTON_RADIUS;


    /**
     * Leaves every field at its Java default (zero scale and zoom, null bitmap), so the caller
     * must fill the metrics, for example through copyMetrics or putObjectMetric.
     */
    public SimpleObject() {
    }

    /**
     * Centres on the display and uses unit scale. The bitmap is only measured, not stored, and the
     * display size is not kept in the fields, so the fields stay 0. BUTTON_RADIUS is fixed at 230
     * here rather than derived from a pre-scale.
     */
    public SimpleObject(Context context, Bitmap bitmap, float sizeXofDisplay, float sizeYofDisplay) {
        this.lenghX = bitmap.getWidth();
        this.lenghY = bitmap.getHeight();
        rotation = 0;
        scaleX = 1;
        scaleY = 1;
        centerX = sizeXofDisplay / 2;
        centerY = sizeYofDisplay / 2;
        IS_CURRENT_OBJECT = false;
        UP = false;
        DELETE = false;
        DOWN = false;
        this.BUTTON_RADIUS = 230;
        // putScale keeps the scale pair at length zoom; (1, 1) has length √2.
        this.zoom = (float) Math.sqrt(2);
    }

    /**
     * Scale 1/√2 on each axis gives the scale pair length 1, which equals zoom, so later putScale
     * calls keep the same size. The object starts centred on the main bitmap, not on the display.
     */
    public SimpleObject(Context context,
                        Bitmap bitmap,
                        float preScaleZoom,
                        final float sizeXofDisplay,
                        final float sizeYofDisplay,
                        long   id,
                        float mainBitmapWidth ,
                        float mainBitmapHeight)
    {
        this.lenghX = bitmap.getWidth(); //геометрии в реалии
        this.lenghY = bitmap.getHeight();  // тоже самое
        rotation = 0;
        this.id = id;
        this.IS_IN_CURRENT_AREA = false;
        this.preScaleZoom = preScaleZoom;
        scaleX = 1 / (float) Math.sqrt(2);
        scaleY = 1 / (float) Math.sqrt(2);

        this.sizeXofDisplay = sizeXofDisplay;
        this.sizeYofDisplay = sizeYofDisplay;

        this.centerX = mainBitmapWidth /2;
        this.centerY = mainBitmapHeight /2;

        IS_CURRENT_OBJECT = false;
        // The copy is a separate, mutable bitmap, so later drawing on it does not touch the
        // caller's bitmap.
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Must run after the copy, because the preview is built from this.bitmap.
        previewUri = BitmapParamHelper.createPreviewBitmap(context, this.bitmap);

        UP = false;
        DELETE = false;
        DOWN = false;
        this.BUTTON_RADIUS = DEFAULT_BUTTON_RADIUS / preScaleZoom;
        this.zoom = 1;
        this.mainBitmapWidth = mainBitmapWidth;
        this.mainBitmapHeight = mainBitmapHeight;
        // The cluster point sits two radii in from the right edge and two down from the top; with
        // width 1000 and preScaleZoom 1 (radius 46) it is (908, 92).
        this.CENTER_OF_DJOSTIC_X = this.mainBitmapWidth - BUTTON_RADIUS * 2;
        this.CENTER_OF_DJOSTIC_Y = BUTTON_RADIUS * 2;
    }


    /**
     * Centres on the bitmap's own midpoint and creates no preview. Display and main-bitmap sizes
     * stay 0 here, and so does the CENTER_OF_DJOSTIC point.
     */
    public SimpleObject(Context context, Bitmap bitmap,
                        float preScaleZoom, long   id) {
        this.lenghX = bitmap.getWidth(); //геометрии в реалии
        this.lenghY = bitmap.getHeight();  // тоже самое
        rotation = 0;
        scaleX = 1 / (float) Math.sqrt(2);
        scaleY = 1 / (float) Math.sqrt(2);
        this.centerX = lenghX / 2;
        this.centerY = lenghY / 2;
        IS_CURRENT_OBJECT = false;
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        UP = false;
        DELETE = false;
        DOWN = false;
        this.BUTTON_RADIUS = DEFAULT_BUTTON_RADIUS / preScaleZoom;
        this.zoom = 1;
    }

    /**
     * Copies only size, centre, scale and rotation; zoom, bitmap, ids and BUTTON_RADIUS keep this
     * object's values.
     */
    public void copyMetrics(SimpleObject sipleObject) {
        this.lenghX = sipleObject.lenghX;
        this.lenghY = sipleObject.lenghY;
        this.rotation = sipleObject.rotation;
        this.scaleX = sipleObject.scaleX;
        this.scaleY = sipleObject.scaleY;
        this.centerX = sipleObject.centerX;
        this.centerY = sipleObject.centerY;
    }

    /**
     * Edges of the scaled box ignore rotation; centre 500, scaleX 0.5 and lenghX 400 give left 400
     * and right 600.
     */
    public float leftBoardX() {
        return this.centerX - this.scaleX * this.lenghX / 2;
    }

    public float topBoardY() {
        return this.centerY - this.scaleY * this.lenghY / 2;
    }

    public float rightBoardX() {
        return this.centerX + this.scaleX * this.lenghX / 2;
    }

    public float bottomBoardY() {
        return this.centerY + this.scaleY * this.lenghY / 2;
    }

    /**
     * Absolute value; zero takes the else branch and comes back as its negation.
     */
    private float mod(float value) {
        if (value > 0) {
            return value;
        } else {
            return -value;
        }
    }

    // metric handling
    public void putObjectMetric(float centerX, float centerY, float scaleX, float scaleY, float rotation) {
        this.rotation = rotation;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * Converts a top-left corner into the centre: corner (100, 50), size 400×200 and scale 0.5
     * give centre (200, 100).
     */
    public void putObjectMetricFromMovement(
            float corSuperSaveX,
            float corSuperSaveY,
            float scaleX,
            float scaleY,
            float rotation)
    {
        putObjectMetric(corSuperSaveX + this.lenghX * scaleX / 2,
                corSuperSaveY + this.lenghY * scaleY / 2, scaleX, scaleY, rotation);
    }

    /**
     * Euclidean distance with a strict comparison, so a point exactly on the circle counts as
     * outside.
     */
    public boolean isRequiredArea(
            float corX,
            float corY,
            float centerOfRequiredAreaX,
            float centerOfRequiredAreaY,
            float radius)
    {
        return (float) Math.sqrt(
                        Math.pow((double) (centerOfRequiredAreaX - corX), 2) +
                Math.pow((double) (centerOfRequiredAreaY - corY), 2)
        ) < radius;
    }

    //methods for testing the active canvas position
    public boolean isRequiredAreaWithRADIUS_BUTTON(
            float corX,
            float corY,
            float centerOfRequiredAreaX,
            float centerOfRequiredAreaY)
    {
        return isRequiredArea(corX, corY, centerOfRequiredAreaX, centerOfRequiredAreaY, BUTTON_RADIUS);
    }

    /**
     * Half the diagonal of the scaled box, so the circle holds the box at any rotation; a scaled
     * 300×400 box gives √(150²+200²) = 250.
     */
    public float radiusOfCurrentObject() {
        return (float) Math.sqrt(
                Math.pow((double) (this.scaleX * this.lenghX) / 2, 2) +
                        Math.pow((double) (this.scaleY * this.lenghY / 2), 2));
    }

    public boolean isCurrentObjectArea(
            float corX,
            float corY)
    {
        return isRequiredArea(corX, corY, this.centerX, this.centerY, radiusOfCurrentObject());
    }

    /**
     * Checks against the stored display size with inclusive edges; when the sizes were never set
     * (they stay 0), only the point (0, 0) passes.
     */
    public boolean isOnOnScreen(
            float x,
            float y)
    {
        return !(x < 0) &&
                !(x >this.sizeXofDisplay) &&
                !(y < 0) &&
                !(y > this.sizeYofDisplay);
    }

    /**
     * True when the enclosing circle fits inside the main bitmap with a BUTTON_RADIUS band kept
     * free at top and bottom. It depends on the radius, not the rotation, so rotating alone never
     * changes which handle layout is used.
     */
    public boolean isOnOnScreen() {
        return !(this.centerX - this.radiusOfCurrentObject() < 0) &&
                !(this.centerX + this.radiusOfCurrentObject() > this.mainBitmapWidth) &&
                !(this.centerY - this.radiusOfCurrentObject() < BUTTON_RADIUS) &&
                !(this.centerY + this.radiusOfCurrentObject() > this.mainBitmapHeight - BUTTON_RADIUS);
    }

    /**
     * Near the top-left corner of the box, pulled out by half a radius; when off screen, one
     * radius left of the cluster point. The down handle shares this x.
     */
    public float centerOfScaleAreaX() {
        return (
                (this.isOnOnScreen())?
                        this.leftBoardX() - BUTTON_RADIUS / 2 :
                        this.CENTER_OF_DJOSTIC_X  - BUTTON_RADIUS
        );
    }

    public float centerOfScaleAreaY() {
        return (
                (this.isOnOnScreen())?
                        this.topBoardY() - BUTTON_RADIUS / 2 :
                        this.CENTER_OF_DJOSTIC_Y - BUTTON_RADIUS / 2
        );
    }

    public float centerOfDownAreaX() {
        return (
                (this.isOnOnScreen())?
                        this.leftBoardX() - BUTTON_RADIUS / 2 :
                        this.CENTER_OF_DJOSTIC_X - BUTTON_RADIUS
        );
    }

    public float centerOfDownAreaY() {
        return (
                (this.isOnOnScreen())?
                        this.bottomBoardY() + BUTTON_RADIUS / 2 :
                        this.CENTER_OF_DJOSTIC_Y + BUTTON_RADIUS / 2
        );
    }

    /**
     * The up and rotation handles share this right-side x; up sits at the bottom edge and rotation
     * at the top edge.
     */
    public float centerOfUpAreaX() {
        return (
                (this.isOnOnScreen())?
                        this.rightBoardX() + BUTTON_RADIUS / 2 :
                        this.CENTER_OF_DJOSTIC_X + BUTTON_RADIUS
        );
    }

    public float centerOfUpAreaY() {
        return (
                (this.isOnOnScreen())?
                        this.bottomBoardY() + BUTTON_RADIUS / 2 :
                        this.CENTER_OF_DJOSTIC_Y + BUTTON_RADIUS / 2
        );
    }

    public float centerOfRotationAreaX() {
        return (
                (this.isOnOnScreen())?
                        this.rightBoardX() + BUTTON_RADIUS / 2 :
                        this.CENTER_OF_DJOSTIC_X + BUTTON_RADIUS
        );
    }

    public float centerOfRotationAreaY() {
        return (
                (this.isOnOnScreen())?
                        this.topBoardY() - BUTTON_RADIUS / 2 :
                        this.CENTER_OF_DJOSTIC_Y - BUTTON_RADIUS / 2
        );
    }

    /**
     * The reflection handle sits above the enclosing circle and the cancel handle below it, each
     * at centreX, so neither overlaps the corner handles.
     */
    public float centerOfReflectionAreaX() {
        return ((this.isOnOnScreen())?
                        this.centerX  :
                        this.CENTER_OF_DJOSTIC_X);
    }

    public float centerOfReflectionAreaY() {
        // The extra √2·R/2 keeps the handle's circle clear of the object's circle; with R 46 that
        // is about 32.5 above the circle's top.
        return ((this.isOnOnScreen())?
                        this.centerY - this.radiusOfCurrentObject() - (float) Math.sqrt(2) * BUTTON_RADIUS / 2 :
                        this.CENTER_OF_DJOSTIC_Y - BUTTON_RADIUS);
    }

    public float centerOfCanselAreaX() {
        return ((this.isOnOnScreen())?
                        this.centerX  :
                        this.CENTER_OF_DJOSTIC_X);
    }

    public float centerOfCanselAreaY() {
        return ((this.isOnOnScreen())?
                        this.centerY + this.radiusOfCurrentObject() + (float) Math.sqrt(2) * BUTTON_RADIUS / 2 :
                        this.CENTER_OF_DJOSTIC_Y +  BUTTON_RADIUS);
    }

    // methods for testing for entering to the respective area
    public boolean isScaleArea(float corX, float corY) {
        return isRequiredAreaWithRADIUS_BUTTON(corX, corY, centerOfScaleAreaX(), centerOfScaleAreaY());
    }

    public boolean isRotationArea(float corX, float corY) {
        return isRequiredAreaWithRADIUS_BUTTON(corX, corY, centerOfRotationAreaX(), centerOfRotationAreaY());
    }

    public boolean isReflectionArea(float corX, float corY) {
        return isRequiredAreaWithRADIUS_BUTTON(corX, corY, this.centerOfReflectionAreaX(), this.centerOfReflectionAreaY());
    }

    public boolean isCanselArea(float corX, float corY) {
        return isRequiredAreaWithRADIUS_BUTTON(corX, corY, this.centerOfCanselAreaX(), this.centerOfCanselAreaY());
    }

    public boolean isUpArea(float corX, float corY) {
        return isRequiredAreaWithRADIUS_BUTTON(corX, corY, centerOfUpAreaX(), centerOfUpAreaY());
    }

    public boolean isDownArea(float corX, float corY) {
        return isRequiredAreaWithRADIUS_BUTTON(corX, corY, centerOfDownAreaX(), centerOfDownAreaY());
    }

    public void putImgId(int imgId) {
        this.imgId = imgId;
    }

    public void putPrevId(int prevId) {
        this.prevId = prevId;
    }

    /**
     * Ratio of the touch's horizontal distance from the centre to the scale handle's distance,
     * times the given scale. With centreX 500 and the handle at 380, dragging to x 260 gives
     * 240/120 = 2, so the result is 2 × oldScaleX. A non-positive ratio, when the touch is on the
     * far side of the centre, keeps the current scaleX.
     */
    public float putScaleX(float currentX, float oldScaleX) {
        float result;
        float newScaleX = (this.centerX - currentX) / (this.centerX - this.centerOfScaleAreaX());
        if (newScaleX > 0) {
            if (this.mod(newScaleX) < this.MIN_ZOOM) {
                result = oldScaleX;
            } else {
                result = this.mod(newScaleX) * oldScaleX;
            }
        } else {
            result = this.scaleX;
        }
        return result;
    }

    /**
     * Vertical counterpart of putScaleX, measured against the scale handle's y.
     */
    public float putScaleY(float currentY, float oldScaleY) {
        float result;
        float newScaleY = (this.centerY - currentY) / (this.centerY - this.centerOfScaleAreaY());
        if (newScaleY > 0) {
            if (this.mod(newScaleY) < this.MIN_ZOOM) {
                result = oldScaleY;
            } else {
                result = this.mod(newScaleY) * oldScaleY;
            }
        } else {
            result = this.scaleY;
        }
        return result;
    }


    /**
     * Normalises the pair to length zoom, so the drag sets only the aspect ratio. With x 2, y 1
     * and zoom 1 the result is about (0.894, 0.447).
     */
    public void putScale(float currentX,
                         float oldScaleX,
                         float currentY,
                         float oldScaleY)
    {
        float x = this.putScaleX(currentX, oldScaleX);
        float y = this.putScaleY(currentY, oldScaleY);
        float rad = (float) Math.sqrt(x*x+y*y);
        scaleX = zoom * x/rad;
        scaleY = zoom * y/rad;
    }

    /**
     * Converts the touch position into an angle around the centre and subtracts the rotation
     * handle's own angle, so touching the handle itself adds nothing. Centre (500, 500), touch
     * (600, 400) and the handle at (600, 400) give 45 + (−45) = 0, leaving oldRotation.
     */
    public void putRotation(
            float currentX,
            float currentY,
            float oldRotation,
            float downCoordinateX,
            float downCoordinateY)
    {
        float degree  = -(float)(Math.atan(
                (this.centerX - currentX)/
                        (this.centerY - currentY)) * 180 / Math.PI) + // rotation by siglle movement
                (float) (Math.atan(
                        (this.centerX - this.centerOfRotationAreaX()) /
                                (this.centerY - this.centerOfRotationAreaY())) * 180 / Math.PI); // ecstra rotation because swapping
        // atan covers only −90° to 90°, so a touch below the centre adds 180 to reach the other
        // half-turn.
        if (this.centerY > currentY) {
            this.rotation = oldRotation + degree;
        } else {
            this.rotation = 180 + oldRotation + degree;
        }
    }


    /*  GET  */
    public float getCenterX() {
        return centerX;
    }


    public float getCenterY() {
        return centerY;
    }


    public float getLenghX() {
        return lenghX;
    }


    public float getLenghY() {
        return lenghY;
    }

    /**
     * Same ratio as putScaleX, but returned raw: no sign check and no multiplication by an earlier
     * scale.
     */
    public float getScaleX(float currentX) {
        return (this.centerX - currentX) / (this.centerX - this.centerOfScaleAreaX());
    }

    public float getScaleY(float currentY) {
        return (this.centerY - currentY) / (this.centerY - this.centerOfScaleAreaY());
    }

    public float getRotation() {
        return rotation;
    }

    public int getImgId() {
        return imgId;
    }
    public int getPrevId() {
        return prevId;
    }

    public long getDataBaseId() {
        return dataBaseId;
    }
}
