package com.lorsalix.backuphelper.Base.Math;

public class MathEx
{
    static public final float pi         = 3.141592653589793238463f;
    static public final float cos30      = 0.866025403784438646764f;
    static public final float sin30      = 0.5f;
    static public final float gold       = 0.618034f;

    // 符号提取函数
    static public int sign(byte bt)
    {
        return bt<0?-1:(bt>0?1:0);
    }

    // 符号提取函数
    static public int sign(short s)
    {
        return s<0?-1:(s>0?1:0);
    }

    // 符号提取函数
    static public int sign(int i)
    {
        return i<0?-1:(i>0?1:0);
    }

    // 符号提取函数
    static public int sign(long l)
    {
        return l<0?-1:(l>0?1:0);
    }

    // 符号提取函数
    static public int sign(float f)
    {
        return f<0?-1:(f>0?1:0);
    }

    // 符号提取函数
    static public int sign(double d)
    {
        return d<0?-1:(d>0?1:0);
    }

    // 符号提取函数
    static public int sign(char c)
    {
        return c<0?-1:(c>0?1:0);
    }

    // 符号提取函数
    static public int sign(boolean b1, boolean b2)
    {
        // -1 when only b1 is true, 1 when only b2 is true, 0 when they agree.
        return b1&&!b2?-1:(!b1&&b2?1:0);
    }

    // 判断两个浮点数是否近似相等
    static public boolean almost(float p1, float p2)
    {
        return almost(p1-p2);
    }

    // 判断浮点数是否近似为0
    static public boolean almost(float p)
    {
        // Fixed absolute tolerance of 0.0001, not scaled by the magnitude.
        return p>=-0.0001 && p<=0.0001;
    }


    // 将数限定在[0,1]范围中
    static public float saturate(float v)
    {
        if(v < 0.0f)
            v = 0.0f;
        else if(v > 1.0f)
            v = 1.0f;
        return v;
    }

    // 将数限定在指定范围中
    static public float clamp(float v, float p1, float p2)
    {
        if(v < p1)
            return p1;
        else if(v > p2)
            return p2;
        return v;
    }

    // 根据权重计算线性插值之后的结果
    // 参数：
    //    (in) p1：插值的起始点
    //    (in) p2：插值的结束点
    //    (in) w： 权重
    // 返回值：
    //    插值结果
    static public float lerp(float p1, float p2, float w)
    {
        return p1 + ((p2 - p1) * w);
    }

    // 计算v在[p1, p2]之间的什么位置，返回权重，v在该区间之外的也可以计算
    // 参数：
    //    (in) p1：起始位置
    //    (in) p2：结束位置
    //    (in) v： 中间插值
    // 返回值：
    //    v在[p1, p2]之间的权重
    static public float weight(float p1, float p2, float v)
    {
        // Unclamped. For example, p1=2, p2=6, v=3 gives 0.25. If p1==p2 the float result is
        // Infinity or NaN.
        return (v - p1) / (p2 - p1);
    }

    // 计算v在[p1, p2]之间的什么位置，并且根据位置不同，中心处的取值为有效大小比例，而两端的位置则为0
    // 适合用于权重或者相似度
    // 参数：
    //    (in) p1: 起始位置
    //    (in) p2: 结束位置
    //    (in) v:  中间插值
    //    (in) size: 中间有效比例
    // 返回值：
    //    v对应的权重值，v在该区间之外的将返回0
    static public float weight(float p1, float p2, float v, float size)
    {
        if(p1 > p2 || v < p1 || v > p2)
            return 0.0f;

        // Distance to the nearer end, scaled by size and capped at 1. For example, with [0,10],
        // v=3 and size 0.5, the distance is 3, giving 1.5 and then 1.
        float fDist = Math.min(Math.abs(v-p1), Math.abs(v-p2));
        return saturate(lerp(0, size, fDist));
    }

    // 计算v除以m之后的小数部分再乘以m，即v对m取余的结果（符号与v相同）
    // 参数：
    //    (in) v: 目标值
    //    (in) m: 除数
    // 返回值：
    //    取余的结果
    static public float round(float v, float m)
    {
        // The sign follows v. For example, (7.5, 2) gives 1.5 and (-7.5, 2) gives -1.5. The cast
        // to long truncates toward zero.
        float t  = v / m;
        float tn = (long) t;
        float ts = t - tn;
        return ts * m;
    }
}
