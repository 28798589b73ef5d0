package com.lorsalix.backuphelper.Base.Math;

import android.graphics.Color;

/**
 * Color with float channels. Values from an int color lie in [0,1], but arithmetic may leave that
 * range.
 */
public class Cr
{
    public float        a;
    public float        r;
    public float        g;
    public float        b;

    public Cr()
    {
    }

    public Cr(Cr src)
    {
        assign(src);
    }

    public Cr(float a, float r, float g, float b)
    {
        assign(a, r, g, b);
    }

    public Cr(float f)
    {
        assign(f);
    }

    public Cr(int nColor)
    {
        assign(nColor);
    }


    // 如果有一个元素无限就返回false
    public boolean finite()
    {
        return !Double.isInfinite(a) && !Double.isInfinite(r)
            && !Double.isInfinite(g) && !Double.isInfinite(b);
    }


    // 赋值
    // 参数:
    //   (in) a: 颜色的alpha值
    //   (in) r: 颜色的red值
    //   (in) g: 颜色的green值
    //   (in) b: 颜色的blue值
    public void assign(float a, float r, float g, float b)
    {
        this.a = a;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    // 复制
    public void assign(Cr src)
    {
        this.a = src.a;
        this.r = src.r;
        this.g = src.g;
        this.b = src.b;
    }

    // 设置所有值为f
    public void assign(float f)
    {
        this.a = this.r = this.g = this.b = f;
    }


    // 根据一个整型值对自身赋值
    public void assign(int nColor)
    {
        // Each 0..255 channel is scaled to [0,1]. For example, 128 becomes about 0.502.
        a   = Color.alpha(nColor) / 255.0f;
        r   = Color.red(nColor) / 255.0f;
        g   = Color.green(nColor) / 255.0f;
        b   = Color.blue(nColor) / 255.0f;
    }

    // 将自身转换为整型颜色
    public int toInt()
    {
        // Each channel is clamped, then truncated. For example, 0.5 gives 127.5, which becomes
        // 127.
        return Color.argb(
                (int)MathEx.clamp(a*255.0f, 0.0f, 255.0f),
                (int)MathEx.clamp(r*255.0f, 0.0f, 255.0f),
                (int)MathEx.clamp(g*255.0f, 0.0f, 255.0f),
                (int)MathEx.clamp(b*255.0f, 0.0f, 255.0f)
        );
    }

    // 颜色加法
    // 参数:
    //   (in) src: 加数
    // 返回值:
    //   加好的结果
    public Cr add(Cr src)
    {
        Cr ret = new Cr();

        ret.a = this.a + src.a;
        ret.r = this.r + src.r;
        ret.g = this.g + src.g;
        ret.b = this.b + src.b;

        return ret;
    }

    // 颜色减法
    // 参数:
    //   (in) src: 减数
    // 返回值:
    //   相减的结果
    public Cr sub(Cr src)
    {
        Cr ret = new Cr();

        ret.a = this.a - src.a;
        ret.r = this.r - src.r;
        ret.g = this.g - src.g;
        ret.b = this.b - src.b;

        return ret;
    }

    // 颜色逐通道相乘
    // 参数:
    //   (in) src: 乘数
    // 返回值:
    //   相乘的结果
    public Cr mul(Cr src)
    {
        Cr ret = new Cr();

        ret.a = this.a * src.a;
        ret.r = this.r * src.r;
        ret.g = this.g * src.g;
        ret.b = this.b * src.b;

        return ret;
    }

    // 颜色除法
    // 参数:
    //   (in) src: 除数
    // 返回值:
    //   相除的结果
    public Cr div(Cr src)
    {
        Cr ret = new Cr();

        // Float division: a zero channel in src gives Infinity or NaN, not an exception.
        ret.a = this.a / src.a;
        ret.r = this.r / src.r;
        ret.g = this.g / src.g;
        ret.b = this.b / src.b;

        return ret;
    }

    // 给颜色所有通道加上同一标量
    // 参数:
    //   (in) f: 加数
    // 返回值:
    //   加上标量后的颜色
    public Cr add(float f)
    {
        Cr ret = new Cr();

        ret.a = this.a + f;
        ret.r = this.r + f;
        ret.g = this.g + f;
        ret.b = this.b + f;

        return ret;
    }

    // 给颜色所有通道都减去同一标量
    // 参数:
    //   (in) f: 减数
    // 返回值:
    //   相减的结果
    public Cr sub(float f)
    {
        Cr ret = new Cr();

        ret.a = this.a - f;
        ret.r = this.r - f;
        ret.g = this.g - f;
        ret.b = this.b - f;

        return ret;
    }

    // 给颜色所有通道都乘上同一标量
    // 参数:
    //   (in) f: 乘数
    // 返回值:
    //   相乘的结果
    public Cr mul(float f)
    {
        Cr ret = new Cr();

        ret.a = this.a * f;
        ret.r = this.r * f;
        ret.g = this.g * f;
        ret.b = this.b * f;

        return ret;
    }

    // 给颜色所有通道都除上同一标量
    // 参数:
    //   (in) f: 除数
    // 返回值:
    //   相除的结果
    public Cr div(float f)
    {
        Cr ret = new Cr();

        ret.a = this.a / f;
        ret.r = this.r / f;
        ret.g = this.g / f;
        ret.b = this.b / f;

        return ret;
    }

    // 颜色加法
    // 参数:
    //   (in) src: 加数
    public void add_e(Cr src)
    {
        this.a += src.a;
        this.r += src.r;
        this.g += src.g;
        this.b += src.b;
    }

    // 颜色减法
    // 参数:
    //   (in) src: 减数
    public void sub_e(Cr src)
    {
        this.a -= src.a;
        this.r -= src.r;
        this.g -= src.g;
        this.b -= src.b;
    }

    // 颜色逐通道相乘
    // 参数:
    //   (in) src: 乘数
    public void mul_e(Cr src)
    {
        this.a *= src.a;
        this.r *= src.r;
        this.g *= src.g;
        this.b *= src.b;
    }

    // 颜色除法
    // 参数:
    //   (in) src: 除数
    public void div_e(Cr src)
    {
        this.a /= src.a;
        this.r /= src.r;
        this.g /= src.g;
        this.b /= src.b;
    }

    // 给颜色所有通道加上同一标量
    // 参数:
    //   (in) f: 加数
    public void add_e(float f)
    {
        this.a += f;
        this.r += f;
        this.g += f;
        this.b += f;
    }

    // 给颜色所有通道都减去同一标量
    // 参数:
    //   (in) f: 减数
    public void sub_e(float f)
    {
        a -= f;
        this.r -= f;
        this.g -= f;
        this.b -= f;
    }

    // 给颜色所有通道都乘上同一标量
    // 参数:
    //   (in) f: 乘数
    public void mul_e(float f)
    {
        this.a *= f;
        this.r *= f;
        this.g *= f;
        this.b *= f;
    }

    // 给颜色所有通道都除上同一标量
    // 参数:
    //   (in) f: 除数
    public void div_e(float f)
    {
        this.a /= f;
        this.r /= f;
        this.g /= f;
        this.b /= f;
    }

    // 给颜色所有通道取负数
    public void neg_e()
    {
        this.a = -this.a;
        this.r = -this.r;
        this.g = -this.g;
        this.b = -this.b;
    }

    // 给颜色所有通道取倒数
    public void inverse_e()
    {
        this.a = 1.0f / this.a;
        this.r = 1.0f / this.r;
        this.g = 1.0f / this.g;
        this.b = 1.0f / this.b;
    }

    // 所有通道都相等
    // 参数:
    //   (in) src: 比较的颜色
    // 返回值:
    //   所有通道都相等时返回true，不然就是false
    public boolean equal(Cr src)
    {
        return this.a == src.a && this.r == src.r && this.g == src.g && this.b == src.b;
    }

    // 所有通道都相等
    // 参数:
    //   (in) f: 比较的标量
    // 返回值:
    //   所有通道都相等时返回true，不然就是false
    public boolean equal(float f)
    {
        return this.a == f && this.r == f && this.g == f && this.b == f;
    }

    // 所有通道近似相等
    // 参数:
    //   (in) src: 比较的颜色
    // 返回值:
    //   所有通道都近似相等时返回true，不然就是false
    public boolean almost(Cr src)
    {
        return MathEx.almost(this.a, src.a) && MathEx.almost(this.r, src.r) &&
               MathEx.almost(this.g, src.g) && MathEx.almost(this.b, src.b);
    }

    // 所有通道近似相等
    // 参数:
    //   (in) f: 比较的标量
    // 返回值:
    //   所有通道都近似相等时返回true，不然就是false
    public boolean almost(float f)
    {
        return MathEx.almost(this.a, f) && MathEx.almost(this.r, f) &&
               MathEx.almost(this.g, f) && MathEx.almost(this.b, f);
    }


    // 颜色向量(rgb)的长度
    public float length()
    {
        // Alpha is excluded; only r, g and b form the vector.
        return (float) Math.sqrt(lengthsq());
    }

    // 颜色向量(rgb)的长度的平方
    public float lengthsq()
    {
        return this.r * this.r + this.g * this.g + this.b * this.b;
    }

    // 单位化颜色向量，如果颜色是零向量则返回
    public void normalize_e()
    {
        // 强制不透明
        this.a = 1.0f;

        float lenw = length();
        // A length within 0.0001 of zero leaves rgb as is, so the division never happens.
        if(MathEx.almost(lenw))
            return;

        this.r /= lenw;
        this.g /= lenw;
        this.b /= lenw;
    }

    // 颜色是否是标准化的
    public boolean isnormalized()
    {
        // True only for unit rgb length and alpha 1, both within the 0.0001 tolerance.
        return MathEx.almost(length(), 1.0f) && MathEx.almost(this.a, 1.0f);
    }

    // 计算自身各通道在两个颜色之间的权重并存入自身
    // 参数：
    //    (in) cr1: 起始颜色
    //    (in) cr2: 结束颜色
    public void weight_e(Cr cr1, Cr cr2)
    {
        // Each channel is replaced by its position between cr1 and cr2. Equal endpoints give
        // Infinity or NaN.
        this.r = MathEx.weight(cr1.r,cr2.r,this.r);
        this.g = MathEx.weight(cr1.g,cr2.g,this.g);
        this.b = MathEx.weight(cr1.b,cr2.b,this.b);
        this.a = MathEx.weight(cr1.a,cr2.a,this.a);
    }

    // 根据权重将自身向目标颜色插值
    // 参数：
    //    (in) cr: 目标颜色
    //    (in) weight: 权重
    public void lerp_e(Cr cr, float weight)
    {
        // A weight of 0 keeps this color and 1 gives cr; values outside [0,1] extrapolate.
        this.r = MathEx.lerp(this.r,cr.r,weight);
        this.g = MathEx.lerp(this.g,cr.g,weight);
        this.b = MathEx.lerp(this.b,cr.b,weight);
        this.a = MathEx.lerp(this.a,cr.a,weight);
    }

    // 限制颜色向量在一定范围之中
    // 参数：
    //   (in) dmin：范围下限
    //   (in) dmax：范围上限
    public void clamp_e(float dmin, float dmax)
    {
        this.r = MathEx.clamp(this.r, dmin, dmax);
        this.g = MathEx.clamp(this.g, dmin, dmax);
        this.b = MathEx.clamp(this.b, dmin, dmax);
        this.a = MathEx.clamp(this.a, dmin, dmax);
    }

    // 将颜色的每个分量限制在[0,1]之间
    public void saturate()
    {
        this.r = MathEx.saturate(this.r);
        this.g = MathEx.saturate(this.g);
        this.b = MathEx.saturate(this.b);
        this.a = MathEx.saturate(this.a);
    }
}
