/*
 * Holds a mutable 3D float vector with public x, y and z fields and provides component-wise
 * arithmetic, length and distance, dot and cross products, and transforms by a Mtx44. Methods
 * without the _e suffix return a newly allocated Vec3 and leave this and the argument untouched,
 * while _e methods store their result in this. Matrix products treat the vector as a row vector
 * multiplied by the matrix, reading m as m[row][column].
 */
package com.lorsalix.backuphelper.Base.Math;

public class Vec3 {

    public Vec3(){}
    public Vec3(Vec3 v)  { assign(v);    }
    public Vec3(float d) { assign(d);    }
    public Vec3(float x, float y, float z) { assign(x,y,z);  }

    public boolean finite(){
        return(!Double.isInfinite(x)&&!Double.isInfinite(y)&&!Double.isInfinite(z));
    }

    public void assign(float x,float y,float z){
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void assign(Vec3 src){
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
    }

    public void assign(float d){
        x = y = z = d;
    }

    public Vec3 add(Vec3 src){
        Vec3 ret = new Vec3();
        ret.x = this.x+src.x;
        ret.y = this.y+src.y;
        ret.z = this.z+src.z;
        return ret;
    }

    public Vec3 sub(Vec3 src){
        Vec3 ret = new Vec3();
        ret.x = this.x-src.x;
        ret.y = this.y-src.y;
        ret.z = this.z-src.z;
        return ret;
    }

    public Vec3 mul(Vec3 src){
        Vec3 ret = new Vec3();
        ret.x = this.x*src.x;
        ret.y = this.y*src.y;
        ret.z = this.z*src.z;
        return ret;
    }

    public Vec3 div(Vec3 src){
        Vec3 ret = new Vec3();
        ret.x = this.x/src.x;
        ret.y = this.y/src.y;
        ret.z = this.z/src.z;
        return ret;
    }

    public Vec3 add(float d){
        Vec3 ret = new Vec3();
        ret.x = x+d;
        ret.y = y+d;
        ret.z = z+d;
        return ret;
    }

    public Vec3 sub(float d){
        Vec3 ret = new Vec3();
        ret.x = x-d;
        ret.y = y-d;
        ret.z = z-d;
        return ret;
    }

    public Vec3 mul(float d){
        Vec3 ret = new Vec3();
        ret.x = x*d;
        ret.y = y*d;
        ret.z = z*d;
        return ret;
    }

    public Vec3 div(float d){
        Vec3 ret = new Vec3();
        ret.x = x/d;
        ret.y = y/d;
        ret.z = z/d;
        return ret;
    }

    public void add_e(Vec3 src) { x+=src.x; y+=src.y; z+=src.z; }
    public void sub_e(Vec3 src) { x-=src.x; y-=src.y; z-=src.z; }
    public void mul_e(Vec3 src) { x*=src.x; y*=src.y; z*=src.z; }
    public void div_e(Vec3 src) { x/=src.x; y/=src.y; z/=src.z; }

    public void add_e(float d) { x+=d; y+=d; z+=d; }
    public void sub_e(float d) { x-=d; y-=d; z-=d; }
    public void mul_e(float d) { x*=d; y*=d; z*=d; }
    public void div_e(float d) { x/=d; y/=d; z/=d; }

    public void neg_e() { x=-x; y=-y; z=-z; }
    public void inverse_e() { x=1.f/x; y=1.f/y; z=1.f/z; }

    /**
     * Transforms as a point: the vector is taken as (x, y, z, 1), so row 3 of the matrix
     * contributes translation, and the fourth column is never read. For example, with an identity
     * upper 3x3 and m[3] starting (2, 0, 0), the point (1, 1, 1) becomes (3, 1, 1).
     */
    public Vec3 mul(Mtx44 mtx)
    {
        Vec3 ret = new Vec3();
        ret.x = x*mtx.m[0][0]+y*mtx.m[1][0]+z*mtx.m[2][0]+mtx.m[3][0];
        ret.y = x*mtx.m[0][1]+y*mtx.m[1][1]+z*mtx.m[2][1]+mtx.m[3][1];
        ret.z = x*mtx.m[0][2]+y*mtx.m[1][2]+z*mtx.m[2][2]+mtx.m[3][2];
        return ret;
    }

    /**
     * Transforms as a direction: the implicit fourth component is 0, so row 3 (translation) is
     * skipped.
     */
    public Vec3 mulv(Mtx44 mtx)
    {
        Vec3 ret = new Vec3();
        ret.x = x*mtx.m[0][0]+y*mtx.m[1][0]+z*mtx.m[2][0];
        ret.y = x*mtx.m[0][1]+y*mtx.m[1][1]+z*mtx.m[2][1];
        ret.z = x*mtx.m[0][2]+y*mtx.m[1][2]+z*mtx.m[2][2];
        return ret;
    }

    public void mul_e(Mtx44 mtx)
    {
        // A copy of the original components is taken because x and y are reassigned before z is
        // computed, and every line needs the untransformed values.
        Vec3 v = new Vec3();
        v.assign(this);
        x = v.x*mtx.m[0][0]+v.y*mtx.m[1][0]+v.z*mtx.m[2][0]+mtx.m[3][0];
        y = v.x*mtx.m[0][1]+v.y*mtx.m[1][1]+v.z*mtx.m[2][1]+mtx.m[3][1];
        z = v.x*mtx.m[0][2]+v.y*mtx.m[1][2]+v.z*mtx.m[2][2]+mtx.m[3][2];
    }

    public void mulv_e(Mtx44 mtx)
    {
        Vec3 v = new Vec3();
        v.assign(this);
        x = v.x*mtx.m[0][0]+v.y*mtx.m[1][0]+v.z*mtx.m[2][0];
        y = v.x*mtx.m[0][1]+v.y*mtx.m[1][1]+v.z*mtx.m[2][1];
        z = v.x*mtx.m[0][2]+v.y*mtx.m[1][2]+v.z*mtx.m[2][2];
    }

    public boolean equal(Vec3 src) { return x==src.x&&y==src.y&&z==src.z; }
    public boolean equal(float d){ return x==d&&y==d&&z==d; }

    public boolean almost(Vec3 src) { return MathEx.almost(x,src.x)&&MathEx.almost(y,src.y)&&MathEx.almost(z,src.z); }
    public boolean almost(float d) { return MathEx.almost(x,d)&&MathEx.almost(y,d)&&MathEx.almost(z,d); }

    public float length() { return (float) Math.sqrt(lengthsq()); }
    public float lengthsq() { return (x*x+y*y+z*z); }

    public float distance(Vec3 v) { return (float) Math.sqrt(distancesq(v)); }
    /**
     * The squared form skips the square root, and comparing squared distances orders points the
     * same way distance would.
     */
    public float distancesq(Vec3 v){
        float dx = (v.x-this.x);
        float dy = (v.y-this.y);
        float dz = (v.z-this.z);
        return dx*dx+dy*dy+dz*dz;
    }

    /**
     * Divides all three components by the length only when MathEx.almost(len) is false; otherwise
     * the vector keeps its values, and isnormalized may then still be false.
     */
    public void normalize_e() {
        float len = this.length();
        if(!MathEx.almost(len)){
            x/=len;
            y/=len;
            z/=len;
        }
    }
    /**
     * Compares the length with 1 through MathEx.almost rather than exact equality, since float
     * rounding after normalize_e rarely gives exactly 1.
     */
    public boolean isnormalized() { return MathEx.almost(this.length(),1.0f); }

    public float dot(Vec3 v) { return (x*v.x+y*v.y+z*v.z); }
    /**
     * Standard cross product: (1, 0, 0) cross (0, 1, 0) gives (0, 0, 1). The result is
     * perpendicular to both inputs, and swapping the operands negates it.
     */
    public Vec3 cross(Vec3 v)
    {
        Vec3 ret = new Vec3();
        ret.x = y*v.z-z*v.y;
        ret.y = z*v.x-x*v.z;
        ret.z = x*v.y-y*v.x;
        return ret;
    }

    /**
     * 以this的各分量作为权重，由v1、v2计算结果，最终结果在this中
     * @param v1
     * @param v2
     */
    public void weight_e(Vec3 v1, Vec3 v2)
    {
        x = MathEx.weight(v1.x,v2.x,x);
        y = MathEx.weight(v1.y,v2.y,y);
        z = MathEx.weight(v1.z,v2.z,z);
    }

    /**
     * 根据weight在this与v之间线性插值，最终结果在this中
     * @param v
     * @param weight
     */
    public void lerp_e(Vec3 v, float weight)
    {
        x = MathEx.lerp(x,v.x,weight);
        y = MathEx.lerp(y,v.y,weight);
        z = MathEx.lerp(z,v.z,weight);
    }

    /**
     * Each component is clamped independently against the same bounds.
     */
    public void clamp_e(float dmin, float dmax){
        x=MathEx.clamp(x,dmin,dmax);
        y=MathEx.clamp(y,dmin,dmax);
        z=MathEx.clamp(z,dmin,dmax);
    }

    public float x;
    public float y;
    public float z;
}
