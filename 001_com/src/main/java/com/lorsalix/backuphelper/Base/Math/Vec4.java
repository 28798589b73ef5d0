/*
 * Holds a mutable four-component float vector with public x, y, z and w fields, mirroring Vec3's
 * component-wise arithmetic and its _e in-place variants. Several measures treat it as a 3D vector
 * plus w: length, lengthsq and dot read only x, y and z. Likewise, normalize_e and cross leave w
 * out of the math. Multiplication by a Mtx44 uses all four components, with the vector as a row
 * vector and m indexed m[row][column].
 */
package com.lorsalix.backuphelper.Base.Math;

public class Vec4 {

    public Vec4(){}
    public Vec4(Vec4 v)  { assign(v);    }
    public Vec4(float d) { assign(d);    }
    public Vec4(float x, float y, float z, float w) { assign(x,y,z,w);  }

    public boolean finite(){
        return(!Double.isInfinite(x)&&!Double.isInfinite(y)&&!Double.isInfinite(z)&&!Double.isInfinite(w));
    }

    public void assign(float x,float y,float z, float w){
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public void assign(Vec4 src){
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
        this.w = src.w;
    }

    public void assign(float d){
        x = y = z = w = d;
    }

    public Vec4 add(Vec4 src){
        Vec4 ret = new Vec4();
        ret.x = this.x+src.x;
        ret.y = this.y+src.y;
        ret.z = this.z+src.z;
        ret.w = this.w+src.w;
        return ret;
    }

    public Vec4 sub(Vec4 src){
        Vec4 ret = new Vec4();
        ret.x = this.x-src.x;
        ret.y = this.y-src.y;
        ret.z = this.z-src.z;
        ret.w = this.w-src.w;
        return ret;
    }

    public Vec4 mul(Vec4 src){
        Vec4 ret = new Vec4();
        ret.x = this.x*src.x;
        ret.y = this.y*src.y;
        ret.z = this.z*src.z;
        ret.w = this.w*src.w;
        return ret;
    }

    public Vec4 div(Vec4 src){
        Vec4 ret = new Vec4();
        ret.x = this.x/src.x;
        ret.y = this.y/src.y;
        ret.z = this.z/src.z;
        ret.w = this.w/src.w;
        return ret;
    }

    public Vec4 add(float d){
        Vec4 ret = new Vec4();
        ret.x = x+d;
        ret.y = y+d;
        ret.z = z+d;
        ret.w = w+d;
        return ret;
    }

    public Vec4 sub(float d){
        Vec4 ret = new Vec4();
        ret.x = x-d;
        ret.y = y-d;
        ret.z = z-d;
        ret.w = w-d;
        return ret;
    }

    public Vec4 mul(float d){
        Vec4 ret = new Vec4();
        ret.x = x*d;
        ret.y = y*d;
        ret.z = z*d;
        ret.w = w*d;
        return ret;
    }

    public Vec4 div(float d){
        Vec4 ret = new Vec4();
        ret.x = x/d;
        ret.y = y/d;
        ret.z = z/d;
        ret.w = w/d;
        return ret;
    }

    public void add_e(Vec4 src) { x+=src.x; y+=src.y; z+=src.z; w+=src.w; }
    public void sub_e(Vec4 src) { x-=src.x; y-=src.y; z-=src.z; w-=src.w; }
    public void mul_e(Vec4 src) { x*=src.x; y*=src.y; z*=src.z; w*=src.w; }
    public void div_e(Vec4 src) { x/=src.x; y/=src.y; z/=src.z; w/=src.w; }

    public void add_e(float d) { x+=d; y+=d; z+=d; w+=d; }
    public void sub_e(float d) { x-=d; y-=d; z-=d; w-=d; }
    public void mul_e(float d) { x*=d; y*=d; z*=d; w*=d; }
    public void div_e(float d) { x/=d; y/=d; z/=d; w/=d; }

    public void neg_e() { x=-x; y=-y; z=-z; w=-w; }
    public void inverse_e() { x=1.f/x; y=1.f/y; z=1.f/z; w=1.f/w; }

    /**
     * Full 4x4 product with no implicit component: w weights row 3, so w = 1 makes row 3 act as
     * translation and w = 0 drops it. The result's w comes from the fourth column.
     */
    public Vec4 mul(Mtx44 mtx)
    {
        Vec4 ret = new Vec4();
        ret.x = x*mtx.m[0][0]+y*mtx.m[1][0]+z*mtx.m[2][0]+w*mtx.m[3][0];
        ret.y = x*mtx.m[0][1]+y*mtx.m[1][1]+z*mtx.m[2][1]+w*mtx.m[3][1];
        ret.z = x*mtx.m[0][2]+y*mtx.m[1][2]+z*mtx.m[2][2]+w*mtx.m[3][2];
        ret.w = x*mtx.m[0][3]+y*mtx.m[1][3]+z*mtx.m[2][3]+w*mtx.m[3][3];
        return ret;
    }

    public void mul_e(Mtx44 mtx)
    {
        // The original components are copied so each output line uses the pre-transform x, y, z
        // and w.
        Vec4 v = new Vec4();
        v.assign(this);
        x = v.x*mtx.m[0][0]+v.y*mtx.m[1][0]+v.z*mtx.m[2][0]+v.w*mtx.m[3][0];
        y = v.x*mtx.m[0][1]+v.y*mtx.m[1][1]+v.z*mtx.m[2][1]+v.w*mtx.m[3][1];
        z = v.x*mtx.m[0][2]+v.y*mtx.m[1][2]+v.z*mtx.m[2][2]+v.w*mtx.m[3][2];
        w = v.x*mtx.m[0][3]+v.y*mtx.m[1][3]+v.z*mtx.m[2][3]+v.w*mtx.m[3][3];
    }

    public boolean equal(Vec4 src) { return x==src.x&&y==src.y&&z==src.z&&w==src.w; }
    public boolean equal(float d){ return x==d&&y==d&&z==d&&w==d; }

    public boolean almost(Vec4 src) { return MathEx.almost(x,src.x)&&MathEx.almost(y,src.y)&&MathEx.almost(z,src.z)&&MathEx.almost(w,src.w); }
    public boolean almost(float d) { return MathEx.almost(x,d)&&MathEx.almost(y,d)&&MathEx.almost(z,d)&&MathEx.almost(w,d); }

    /**
     * Length ignores w; for (3, 4, 0, 9) it is 5.
     */
    public float length() { return (float) Math.sqrt(lengthsq()); }
    public float lengthsq() { return (x*x+y*y+z*z); }

    /**
     * Forces w to 1 before measuring, then scales x, y and z by their 3D length only when
     * MathEx.almost(lenw) is false; (3, 4, 0, 7) becomes (0.6, 0.8, 0, 1).
     */
    public void normalize_e()
    {
        w = 1.0f;

        float lenw = this.length();

        if(!MathEx.almost(lenw))
        {
            x /= lenw;
            y /= lenw;
            z /= lenw;
        }
    }
    /**
     * Both the 3D length and w must be close to 1 per MathEx.almost, matching the state
     * normalize_e leaves behind.
     */
    public boolean isnormalized() { return MathEx.almost(this.length(),1.0f)&&MathEx.almost(this.w, 1.0f) ; }

    /**
     * Dot product over x, y and z only; w does not contribute.
     */
    public float dot(Vec4 v) { return (x*v.x+y*v.y+z*v.z); }
    /**
     * Unlike Vec3.cross, this writes the 3D cross product of this and v into this instead of
     * returning a new vector, and it leaves w unchanged.
     */
    public void cross(Vec4 v)
    {
        // A copy is needed because x and y are overwritten before the later lines read the
        // original values.
        Vec4 temp = new Vec4();
        temp.assign(this);
        x = temp.y*v.z-temp.z*v.y;
        y = temp.z*v.x-temp.x*v.z;
        z = temp.x*v.y-temp.y*v.x;
    }

    public void weight_e(Vec4 v1, Vec4 v2)
    {
        x = MathEx.weight(v1.x,v2.x,x);
        y = MathEx.weight(v1.y,v2.y,y);
        z = MathEx.weight(v1.z,v2.z,z);
        w = MathEx.weight(v1.w,v2.w,w);
    }

    public void lerp_e(Vec4 v, float weight)
    {
        x = MathEx.lerp(x,v.x,weight);
        y = MathEx.lerp(y,v.y,weight);
        z = MathEx.lerp(z,v.z,weight);
        w = MathEx.lerp(w,v.w,weight);
    }

    public void clamp_e(float dmin, float dmax){
        x=MathEx.clamp(x,dmin,dmax);
        y=MathEx.clamp(y,dmin,dmax);
        z=MathEx.clamp(z,dmin,dmax);
        w=MathEx.clamp(w,dmin,dmax);
    }

    public float x;
    public float y;
    public float z;
    public float w;
}
