package pelravel.realhdrcamera;

import android.graphics.Point;

//MatrixTransform class: Has matrix and some matrix related functions
class MatrixTransform
{
    //Variables
    private int cropLeft;                   //The crop rectangle left boundary
    private int cropRight;                  //The crop rectangle right boundary
    private int cropTop;                    //the crop rectangle top boundary
    private int cropBottom;                 //The crop rectangle bottom boundary

    /**
     * The four crop corners clockwise from top-left: (left,top), (right,top), (right,bottom),
     * (left,bottom).
     */
    private Point[] corners = null;         //The corners of our working surface
    private float[] identityMatrix = null;  //Identity matrix

    private float[] scratchMatrix = null;   //Scratch matrix
    /**
     * Matrices are 3x3 row-major, with element (i,j) at i*3+j and the translation in [2] and [5].
     */
    public float[] matrix = null;        //Main matrix
    private float[] rotationMatrix = null;  //A rotation matrix

    private float[] extraMatrix = null;     //Extra matrix
    public float[] scaleMatrix = null;   //Scale matrix

    //Constructor: Makes the identity matrix
    MatrixTransform()
    {
        //Construct crop rectangle coordinates set to 0, 0
        cropLeft = cropRight = cropTop = cropBottom = 0;

        //Make and define the four corners of our working area
        corners = new Point[4];
        for (int i=0; i<4; i++)
            corners[i] = new Point();

        //Set up our matrices
        identityMatrix = new float[9];
        scratchMatrix = new float[9];

        // matrix and identityMatrix are the same array until matrix is reassigned.
        matrix = identityMatrix; //Affine transform matrix
        scaleMatrix = new float[9];
        //The scale matrix is set when setCropRegion is called.
        //The main matrix starts as the identity matrix

        identityMatrix[0] = 1.0f; identityMatrix[1] = 0.0f; identityMatrix[2] = 0.0f;
        identityMatrix[3] = 0.0f; identityMatrix[4] = 1.0f; identityMatrix[5] = 0.0f;
        identityMatrix[6] = 0.0f; identityMatrix[7] = 0.0f; identityMatrix[8] = 1.0f;
    }

    //multiplyMatrices() - Matrix multiplication through a fixed scratch array, so out may be a or b
    static void  multiplyMatrices(float[] out, float[] a, float[] b, int n)
    {
        // Products are built in r before copying, so out may be the same array as a or b. r has
        // nine slots, so n must be at most 3.
        final float[] r = new float[9];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
            {
                r[i * n + j] = 0.0f;
                for (int k = 0; k < n; k++)
                    r[i * n + j] += a[i * n + k] * b[k * n + j];
            }
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                out[i*n+j] = r[i*n+j];
    }

    //invertMatrix(): Invert a matrix using Gaussian elimination
    static boolean invertMatrix(float[] result, float[] m, int n)
    {
        // n is limited to 2..16; t is sized n*n.
        if (m==null||result==null||n<2||n>16)
            return false;

        float[] t = new float[n*n];
        for (int j=0; j<n; j++)
            for (int i=0; i<n; i++)
            {
                t[j*n+i] = m[j*n+i];
                // result starts as identity and receives every row operation applied to t, so it
                // ends as the inverse.
                result[j*n+i] = i==j ? 1 : 0;
            }
        float w = 1.0f;
        for (int i=0; i<n; i++)
        {
            // Partial pivoting: the row with the largest magnitude in column i becomes the pivot,
            // to limit rounding error.
            int x = i;
            for (int y=i; y<n; y++)
                if (Math.abs(t[y*n+i])>Math.abs(t[x*n+i]))
                    x = y;
            if (x!=i)
            {
                for (int j=0; j<n; j++)
                {
                    float k = result[i*n+j];
                    result[i*n+j] = result[x*n+j];
                    result[x*n+j] = k;
                    // Columns left of i in t are already zero, so only the rest of t is swapped.
                    if (j<i)continue;
                    k = t[i*n+j];
                    t[i*n+j] = t[x*n+j];
                    t[x*n+j] = k;
                }
            }
            // w is the running product of pivots. When it reaches zero, the matrix is singular and
            // false is returned, with result partly written.
            w *= t[i*n+i];
            if (w==0.0f) return false;
            float d = 1.0f/t[i*n+i];
            for (int j=0; j<n; j++)
            {
                result[i*n+j]*=d;
                if (j<i)continue;
                t[i*n+j]*=d;
            }
            for (int y=0; y<n; y++)
            {
                // Each other row has its column-i entry eliminated (Gauss-Jordan).
                if (y!=i) d = t[y*n+i];
                for (int j=0; j<n; j++)
                {
                    if (y==i) continue;
                    result[y*n+j] -= result[i*n+j]*d;
                    t[y*n+j] -= t[i*n+j]*d;
                }
            }
        }
        return true;
    }

    //setCropRegion: Set up the constants in the controller for the crop rectangle coordinates
    void setCropRegion(int l, int r, int t, int b, int imageWidth, int imageHeight, int width, int height,
                       float[] rotationMatrix, float[] extraMatrix)
    {
        // An empty or inverted rectangle keeps the previous crop and scale, but the rotation and
        // extra matrices are still stored.
        if (l<r && t<b)
        {
            cropLeft = l;
            cropRight = r;
            cropTop = t;
            cropBottom = b;

            corners[0].x = cropLeft;  corners[0].y = cropTop;
            corners[1].x = cropRight; corners[1].y = cropTop;
            corners[2].x = cropRight; corners[2].y = cropBottom;
            corners[3].x = cropLeft;  corners[3].y = cropBottom;

            // Uniform scale. For example, imageWidth 1000 over width 2000 gives 0.5 on both axes.
            float scaleX = cropLeft==0 ?
                    imageWidth /(float)width :
                    imageHeight/(float)height;
            float scaleY = scaleX;

            // Moves the crop's top-left to the origin and then scales. With cropLeft 100 and scale
            // 0.5, x=300 maps to 100.
            scaleMatrix[0] = scaleX; scaleMatrix[1] = 0; scaleMatrix[2] = -cropLeft*scaleX;
            scaleMatrix[3] = 0; scaleMatrix[4] = scaleY; scaleMatrix[5] = -cropTop*scaleY;
            scaleMatrix[6] = 0; scaleMatrix[7] = 0; scaleMatrix[8] = 1;
        }
        this.rotationMatrix = rotationMatrix;
        this.extraMatrix = extraMatrix;
    }

    //computeTransform: Get our transformation matrix
    float[] computeTransform()
    {
        float[] result = new float[9]; //Matrix
        float[] temp = new float[9];   //Scratch matrix

        // scaleMatrix is all zeros until a valid setCropRegion, so inversion fails and identity is
        // returned before rotationMatrix is used.
        boolean ok = invertMatrix(temp, scaleMatrix, 3);
        // This is the shared identity array, not a copy.
        if (!ok) return identityMatrix;
        multiplyMatrices(temp, temp, rotationMatrix, 3);
        // result = matrix * inverse(scale) * rotation. The order matters because matrix products
        // do not commute.
        multiplyMatrices(result, matrix, temp, 3);

        return result;
    }
}
