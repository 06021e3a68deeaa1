package pelravel.realhdrcamera;

import android.graphics.Bitmap;

//BitmapRotator: Class does rotation and keeps track of rotation matrix
class BitmapRotator
{
    Bitmap bitmap;                      //Bitmap to use
    float[] matrix, inverseMatrix;      //Rotation matrix and its inverse
    int height, width, rotation, displayOrientation; //Height, width, rotation, and display orientation

    //Constructor
    BitmapRotator()
    {
        bitmap = null;
        matrix = new float[9];
        inverseMatrix = new float[9];
        height = width = 0;
        // With the default of 90, setRotation(90) gives no rotation.
        rotation = 0; displayOrientation = 90;
    }

    //Set matrix to an identity
    private void setIdentity(float[] m)
    {
        m[0] = 1.0f; m[1] = 0.0f; m[2] = 0.0f;
        m[3] = 0.0f; m[4] = 1.0f; m[5] = 0.0f;
        m[6] = 0.0f; m[7] = 0.0f; m[8] = 1.0f;
    }

    //Build rotation matrix with a certain rotation, in generating following matrix:
    //out = translate( outWidth/2, outHeight/2) * rotate( degrees ) * translate( -width/2, -height/2)
    private void buildRotationMatrix(float[] out, int degrees)
    {
        setIdentity(out);

        //Keep track of input and output widths seperately
        int inWidth, inHeight;
        int outWidth, outHeight;

        //Input width and height are just the bitmap width/height
        inWidth = getWidth();
        inHeight = getHeight();

        //Output width/height might be swapped if rotation is 90 or 270 degrees
        outWidth  = getWidth();
        outHeight = getHeight();
        // Quarter turns swap the output size: 4000x3000 at 90 becomes 3000x4000. A negative -90
        // also counts, since -90%180 is nonzero.
        if (degrees%180!=0)
        {
            outWidth = getHeight();
            outHeight = getWidth();
        }

        //Build full transform matrix
        double radians = 3.141592653589793 * degrees / 180.0;
        float[] a = new float[9], b = new float[9], c = new float[9];
        // Integer halving truncates odd sizes: a width of 3001 gives -1500.
        a[0] = 1; a[1] = 0; a[2] = -inWidth/2;
        a[3] = 0; a[4] = 1; a[5] = -inHeight/2;
        a[6] = 0; a[7] = 0; a[8] = 1;

        b[0] = 1; b[1] = 0; b[2] = outWidth/2;
        b[3] = 0; b[4] = 1; b[5] = outHeight/2;
        b[6] = 0; b[7] = 0; b[8] = 1;

        c[0] = (float)Math.cos(radians); c[1] = (float)-Math.sin(radians); c[2] = 0;
        c[3] = (float)Math.sin(radians); c[4] = (float)Math.cos(radians); c[5] = 0;
        c[6] = 0; c[7] = 0; c[8] = 1;

        //a is translate( -width/2, -height/2)
        //b is translate( outWidth/2, outHeight/2)
        //c is rotate( degrees )
        MatrixTransform.multiplyMatrices(c, c, a, 3);
        MatrixTransform.multiplyMatrices(out, b, c, 3);
    }

    //Getter functions
    private int getWidth() { return width; }
    private int getHeight() { return height; }

    void clearBitmap() { bitmap = null; }
    void setDisplayOrientation(int x) { displayOrientation = x; }

    //API Functions
    //setBitmap: Sets a bitmap
    public void setBitmap(Bitmap b)
    {
        //Get input bitmap
        bitmap = b;
        // b must be non-null.
        height = bitmap.getHeight(); //Bitmap height
        width = bitmap.getWidth();   //Bitmap width

        //Calculate rotation matrices for future calls
        rotation = 90; //Default
        // Builds the matrix as setRotation(90), which overwrites rotation with
        // displayOrientation-90.
        setRotation(rotation);
    }

    //setRotation: Set rotation for future calls
    public void setRotation(int x)
    {
        // The stored angle is a difference and may be negative. For example, display 0 and x 90
        // give -90.
        rotation = displayOrientation-x;
        buildRotationMatrix(matrix, rotation);
        // A rotation plus translation has determinant 1, so the inverse exists.
        MatrixTransform.invertMatrix(inverseMatrix,matrix,3);
    }

    //getMatrix: Get matrix from last setRotation call
    public float[] getMatrix()
    {
        // The array is shared and is rewritten by the next setRotation.
        return matrix;
    }

    //getInverseMatrix: Get inverse matrix from last setRotation call
    public float[] getInverseMatrix()
    {
        return inverseMatrix;
    }

    //After rotation, get final output width
    public int getRotatedWidth()
    {
        return rotation%180!=0 ? getHeight() : getWidth();
    }

    //After rotation, get final output height
    public int getRotatedHeight()
    {
        return rotation%180!=0 ? getWidth() : getHeight();
    }
}
