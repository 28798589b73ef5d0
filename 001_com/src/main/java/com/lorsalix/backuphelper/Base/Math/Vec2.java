/*
 * Holds a mutable 2D float vector with public x and y fields and offers component-wise arithmetic,
 * comparisons, length measures and transforms through Mtx44. Methods without the _e suffix, such
 * as add or mul, build and return a new Vec2 and leave both operands unchanged. Each method ending
 * in _e writes its result into this instance instead. Overloads taking a float apply that one
 * scalar to both components.
 */
package com.lorsalix.backuphelper.Base.Math;

public class Vec2 {
    public Vec2(){}
    public Vec2(Vec2 v)  { assign(v);    }
    public Vec2(float d) { assign(d);    }
    public Vec2(float x, float y) { assign(x,y);  }


    /**
     * Each float component is widened to double and tested only for infinity.
     */
    public boolean finite(){
        return(!Double.isInfinite(x)&&!Double.isInfinite(y));
    }

    public void assign(float x, float y){
        this.x = x;
        this.y = y;
    }

    public void assign(Vec2 src){
        this.x = src.x;
        this.y = src.y;
    }

    public void assign(float d){
        x = y = d;
    }

    public Vec2 add(Vec2 src){
        Vec2 ret = new Vec2();
        ret.x = this.x+src.x;
        ret.y = this.y+src.y;
        return ret;
    }

    public Vec2 sub(Vec2 src){
        Vec2 ret = new Vec2();
        ret.x = this.x-src.x;
        ret.y = this.y-src.y;
        return ret;
    }

    public Vec2 mul(Vec2 src){
        Vec2 ret = new Vec2();
        ret.x = this.x*src.x;
        ret.y = this.y*src.y;
        return ret;
    }

    /**
     * Division is per component in float arithmetic, so a zero component in the divisor yields an
     * infinite or NaN result rather than an exception.
     */
    public Vec2 div(Vec2 src){
        Vec2 ret = new Vec2();
        ret.x = this.x/src.x;
        ret.y = this.y/src.y;
        return ret;
    }

    public Vec2 add(float d){
        Vec2 ret = new Vec2();
        ret.x = x+d;
        ret.y = y+d;
        return ret;
    }

    public Vec2 sub(float d){
        Vec2 ret = new Vec2();
        ret.x = x-d;
        ret.y = y-d;
        return ret;
    }

    public Vec2 mul(float d){
        Vec2 ret = new Vec2();
        ret.x = x*d;
        ret.y = y*d;
        return ret;
    }

    public Vec2 div(float d){
        Vec2 ret = new Vec2();
        ret.x = x/d;
        ret.y = y/d;
        return ret;
    }

    public void add_e(Vec2 src) { x+=src.x; y+=src.y; }
    public void sub_e(Vec2 src) { x-=src.x; y-=src.y; }
    public void mul_e(Vec2 src) { x*=src.x; y*=src.y; }
    public void div_e(Vec2 src) { x/=src.x; y/=src.y; }

    public void add_e(float d) { x+=d; y+=d; }
    public void sub_e(float d) { x-=d; y-=d; }
    public void mul_e(float d) { x*=d; y*=d; }
    public void div_e(float d) { x/=d; y/=d; }

    public void neg_e() { x=-x; y=-y; }
    public void inverse_e() { x=1.f/x; y=1.f/y; }
    /**
     * Treats this as the row vector (x, y, 0, 1). The first two columns of rows 0 and 1 scale and
     * rotate, and row 3 adds translation; with an identity matrix whose m[3][0] is 5, the point
     * (1, 2) becomes (6, 2).
     */
    public void mul_e(Mtx44 mtx)
    {
        // The old components are copied first because x is overwritten before y is computed from
        // the original x.
        Vec2 v = new Vec2();
        v.assign(this);
        x = v.x*mtx.m[0][0]+v.y*mtx.m[1][0]+mtx.m[3][0];
        y = v.x*mtx.m[0][1]+v.y*mtx.m[1][1]+mtx.m[3][1];
    }
    /**
     * Same as mul_e but without row 3, so translation is ignored, which suits a direction rather
     * than a point.
     */
    public void mulv_e(Mtx44 mtx)
    {
        Vec2 v = new Vec2();
        v.assign(this);
        x = v.x*mtx.m[0][0]+v.y*mtx.m[1][0];
        y = v.x*mtx.m[0][1]+v.y*mtx.m[1][1];
    }

    public boolean equal(Vec2 src) { return x==src.x&&y==src.y; }
    public boolean equal(float d) { return x==d&&y==d; }

    public boolean almost(Vec2 src) { return MathEx.almost(x,src.x)&&MathEx.almost(y,src.y); }
    public boolean almost(float d) { return MathEx.almost(x,d)&&MathEx.almost(y,d); }

    public float length() { return (float) Math.sqrt(lengthsq()); }
    public float lengthsq() { return (x*x+y*y); }

    public float distance(Vec2 v) { return (float) Math.sqrt(distancesq(v)); }
    public float distancesq(Vec2 v){
        float dx = (v.x-this.x);
        float dy = (v.y-this.y);
        return dx*dx+dy*dy;
    }

    /**
     * Divides both components by the current length, but only when MathEx.almost(len) is false;
     * otherwise the vector keeps its values.
     */
    public void normalize_e() {
        float len = this.length();
        if(!MathEx.almost(len)){
            x/=len;
            y/=len;
        }
    }
    public boolean isnormalized() { return MathEx.almost(this.length(),1.0f); }

    public float dot(Vec2 v) { return (x*v.x+y*v.y); }
    /**
     * Returns the scalar 2D cross product in the z component of a Vec3 whose x and y are zero; for
     * (1, 0) and (0, 1) z is 1, and swapping the operands gives -1.
     */
    public Vec3 cross(Vec2 v)
    {
        Vec3 ret = new Vec3();
        ret.x = 0;
        ret.y = 0;
        ret.z = x*v.y-y*v.x;
        return ret;
    }

    public void weight_e(Vec2 v1, Vec2 v2)
    {
        x = MathEx.weight(v1.x,v2.x,x);
        y = MathEx.weight(v1.y,v2.y,y);
    }

    public void lerp_e(Vec2 v, float weight)
    {
        x = MathEx.lerp(x,v.x,weight);
        y = MathEx.lerp(y,v.y,weight);
    }

    /**
     * The same bounds apply to each component independently, so (5, -5) clamped to [0, 1] becomes
     * (1, 0).
     */
    public void clamp_e(float dmin, float dmax){
        x=MathEx.clamp(x,dmin,dmax);
        y=MathEx.clamp(y,dmin,dmax);
    }

    public float x;         // X坐标
    public float y;         // Y坐标
}
