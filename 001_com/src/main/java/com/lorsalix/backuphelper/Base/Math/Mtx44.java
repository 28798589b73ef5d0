/*
 * A 4×4 float matrix for 3D transforms, kept in one public array m that callers may read and write
 * directly. Builder methods (identity, translate, rotatex/y/z, rotate, scale, look, ortho,
 * perspective, perspectivefov) overwrite all 16 entries, while setPosition touches only the three
 * translation slots m[3][0..2]. mul returns a new matrix; mul_e, inverse_e and transport_e change
 * this matrix in place, and each one that needs old values reads them from a snapshot copy taken
 * first. The ortho_* getters recover the parameters from the entries ortho wrote, and isortho
 * tells the two projection kinds apart by m[3][3].
 */
package com.lorsalix.backuphelper.Base.Math;

//======================================================================================
//
//      << Mtx44 >>
//
//      注意：
//          - m[][]第一个下标表示列索引，第二个下标表示行索引
//          - m[][]存放顺序为列优先
//
//======================================================================================

public class Mtx44
{
    /**
     * Always a 4×4 array after construction; assign and the builders write into this same array,
     * so a reference a caller holds to m keeps tracking the matrix.
     */
    public float[][] m;

    /**
     * Java zero-fills new float arrays, so a fresh matrix is the all-zero matrix, not the
     * identity; call identity() or a builder before using it as a transform.
     */
    public Mtx44()
    {
        m = new float[4][4];
    }

    /**
     * Allocates its own array before copying, so later changes to either matrix do not show up in
     * the other.
     */
    public Mtx44(Mtx44 mtx)
    {
        m = new float[4][4];
        assign(mtx);
    }

    /**
     * Checks every entry for positive or negative infinity, such as the 2/0 that ortho writes when
     * width is 0; a NaN entry is not infinite, so it still returns true.
     */
    public boolean finite()
    {
        for ( int i = 0; i < 4; i++ )
        {
            for ( int j = 0; j < 4; j++ )
            {
                if ( Double.isInfinite(m[j][i]) )
                    return false;
            }
        }
        return true;
    }

    /**
     * Copies values element by element into the existing array instead of sharing src.m, so
     * assign(this) leaves the matrix unchanged.
     */
    public void assign(Mtx44 src)
    {
        m[0][0] = src.m[0][0]; m[0][1] = src.m[0][1]; m[0][2] = src.m[0][2]; m[0][3] = src.m[0][3];
        m[1][0] = src.m[1][0]; m[1][1] = src.m[1][1]; m[1][2] = src.m[1][2]; m[1][3] = src.m[1][3];
        m[2][0] = src.m[2][0]; m[2][1] = src.m[2][1]; m[2][2] = src.m[2][2]; m[2][3] = src.m[2][3];
        m[3][0] = src.m[3][0]; m[3][1] = src.m[3][1]; m[3][2] = src.m[3][2]; m[3][3] = src.m[3][3];
    }

    public void identity()
    {
        m[0][0] = 1.0f; m[0][1] = 0.0f; m[0][2] = 0.0f; m[0][3] = 0.0f;
        m[1][0] = 0.0f; m[1][1] = 1.0f; m[1][2] = 0.0f; m[1][3] = 0.0f;
        m[2][0] = 0.0f; m[2][1] = 0.0f; m[2][2] = 1.0f; m[2][3] = 0.0f;
        m[3][0] = 0.0f; m[3][1] = 0.0f; m[3][2] = 0.0f; m[3][3] = 1.0f;
    }

    /**
     * Uses exact float equality, so a product that should be the identity but carries rounding
     * error returns false.
     */
    public boolean isIdentity()
    {
        return (
                m[0][0] == 1.0f && m[0][1] == 0.0f && m[0][2] == 0.0f && m[0][3] == 0.0f
             && m[1][0] == 0.0f && m[1][1] == 1.0f && m[1][2] == 0.0f && m[1][3] == 0.0f
             && m[2][0] == 0.0f && m[2][1] == 0.0f && m[2][2] == 1.0f && m[2][3] == 0.0f
             && m[3][0] == 0.0f && m[3][1] == 0.0f && m[3][2] == 0.0f && m[3][3] == 1.0f
            );
    }

    /**
     * Same sixteen checks, each through MathEx.almost, so the allowed error is whatever tolerance
     * that helper applies.
     */
    public boolean isAlmostIdentity()
    {
        return (
                MathEx.almost(m[0][0], 1.0f) && MathEx.almost(m[0][1], 0.0f) && MathEx.almost(m[0][2], 0.0f) && MathEx.almost(m[0][3], 0.0f)
             && MathEx.almost(m[1][0], 0.0f) && MathEx.almost(m[1][1], 1.0f) && MathEx.almost(m[1][2], 0.0f) && MathEx.almost(m[1][3], 0.0f)
             && MathEx.almost(m[2][0], 0.0f) && MathEx.almost(m[2][1], 0.0f) && MathEx.almost(m[2][2], 1.0f) && MathEx.almost(m[2][3], 0.0f)
             && MathEx.almost(m[3][0], 0.0f) && MathEx.almost(m[3][1], 0.0f) && MathEx.almost(m[3][2], 0.0f) && MathEx.almost(m[3][3], 1.0f)
        );
    }

    /**
     * Each result entry is ret.m[i][j] = sum over k of this.m[i][k] * src.m[k][j]; neither operand
     * changes. Example: this = translate(1,2,3), src = scale(2,2,2) gives ret.m[3][0] = 1*2 = 2,
     * so the translation comes out scaled while ret.m[3][3] stays 1.
     */
    public Mtx44 mul(Mtx44 src)
    {
        Mtx44 ret = new Mtx44();
        ret.m[0][0] = this.m[0][0] * src.m[0][0] + this.m[0][1] * src.m[1][0] + this.m[0][2] * src.m[2][0] + this.m[0][3] * src.m[3][0];
        ret.m[0][1] = this.m[0][0] * src.m[0][1] + this.m[0][1] * src.m[1][1] + this.m[0][2] * src.m[2][1] + this.m[0][3] * src.m[3][1];
        ret.m[0][2] = this.m[0][0] * src.m[0][2] + this.m[0][1] * src.m[1][2] + this.m[0][2] * src.m[2][2] + this.m[0][3] * src.m[3][2];
        ret.m[0][3] = this.m[0][0] * src.m[0][3] + this.m[0][1] * src.m[1][3] + this.m[0][2] * src.m[2][3] + this.m[0][3] * src.m[3][3];

        ret.m[1][0] = this.m[1][0] * src.m[0][0] + this.m[1][1] * src.m[1][0] + this.m[1][2] * src.m[2][0] + this.m[1][3] * src.m[3][0];
        ret.m[1][1] = this.m[1][0] * src.m[0][1] + this.m[1][1] * src.m[1][1] + this.m[1][2] * src.m[2][1] + this.m[1][3] * src.m[3][1];
        ret.m[1][2] = this.m[1][0] * src.m[0][2] + this.m[1][1] * src.m[1][2] + this.m[1][2] * src.m[2][2] + this.m[1][3] * src.m[3][2];
        ret.m[1][3] = this.m[1][0] * src.m[0][3] + this.m[1][1] * src.m[1][3] + this.m[1][2] * src.m[2][3] + this.m[1][3] * src.m[3][3];

        ret.m[2][0] = this.m[2][0] * src.m[0][0] + this.m[2][1] * src.m[1][0] + this.m[2][2] * src.m[2][0] + this.m[2][3] * src.m[3][0];
        ret.m[2][1] = this.m[2][0] * src.m[0][1] + this.m[2][1] * src.m[1][1] + this.m[2][2] * src.m[2][1] + this.m[2][3] * src.m[3][1];
        ret.m[2][2] = this.m[2][0] * src.m[0][2] + this.m[2][1] * src.m[1][2] + this.m[2][2] * src.m[2][2] + this.m[2][3] * src.m[3][2];
        ret.m[2][3] = this.m[2][0] * src.m[0][3] + this.m[2][1] * src.m[1][3] + this.m[2][2] * src.m[2][3] + this.m[2][3] * src.m[3][3];

        ret.m[3][0] = this.m[3][0] * src.m[0][0] + this.m[3][1] * src.m[1][0] + this.m[3][2] * src.m[2][0] + this.m[3][3] * src.m[3][0];
        ret.m[3][1] = this.m[3][0] * src.m[0][1] + this.m[3][1] * src.m[1][1] + this.m[3][2] * src.m[2][1] + this.m[3][3] * src.m[3][1];
        ret.m[3][2] = this.m[3][0] * src.m[0][2] + this.m[3][1] * src.m[1][2] + this.m[3][2] * src.m[2][2] + this.m[3][3] * src.m[3][2];
        ret.m[3][3] = this.m[3][0] * src.m[0][3] + this.m[3][1] * src.m[1][3] + this.m[3][2] * src.m[2][3] + this.m[3][3] * src.m[3][3];

        return ret;
    }

    /**
     * Same product as mul, but stored back into this matrix instead of a new one.
     */
    public void mul_e(Mtx44 src)
    {
        // Snapshot needed because each output entry reads a whole run of the old values, and
        // writing m[0][0] first would otherwise corrupt the inputs of m[0][1] through m[0][3].
        Mtx44 t = new Mtx44(this);
        this.m[0][0] = t.m[0][0] * src.m[0][0] + t.m[0][1] * src.m[1][0] + t.m[0][2] * src.m[2][0] + t.m[0][3] * src.m[3][0];
        this.m[0][1] = t.m[0][0] * src.m[0][1] + t.m[0][1] * src.m[1][1] + t.m[0][2] * src.m[2][1] + t.m[0][3] * src.m[3][1];
        this.m[0][2] = t.m[0][0] * src.m[0][2] + t.m[0][1] * src.m[1][2] + t.m[0][2] * src.m[2][2] + t.m[0][3] * src.m[3][2];
        this.m[0][3] = t.m[0][0] * src.m[0][3] + t.m[0][1] * src.m[1][3] + t.m[0][2] * src.m[2][3] + t.m[0][3] * src.m[3][3];

        this.m[1][0] = t.m[1][0] * src.m[0][0] + t.m[1][1] * src.m[1][0] + t.m[1][2] * src.m[2][0] + t.m[1][3] * src.m[3][0];
        this.m[1][1] = t.m[1][0] * src.m[0][1] + t.m[1][1] * src.m[1][1] + t.m[1][2] * src.m[2][1] + t.m[1][3] * src.m[3][1];
        this.m[1][2] = t.m[1][0] * src.m[0][2] + t.m[1][1] * src.m[1][2] + t.m[1][2] * src.m[2][2] + t.m[1][3] * src.m[3][2];
        this.m[1][3] = t.m[1][0] * src.m[0][3] + t.m[1][1] * src.m[1][3] + t.m[1][2] * src.m[2][3] + t.m[1][3] * src.m[3][3];

        this.m[2][0] = t.m[2][0] * src.m[0][0] + t.m[2][1] * src.m[1][0] + t.m[2][2] * src.m[2][0] + t.m[2][3] * src.m[3][0];
        this.m[2][1] = t.m[2][0] * src.m[0][1] + t.m[2][1] * src.m[1][1] + t.m[2][2] * src.m[2][1] + t.m[2][3] * src.m[3][1];
        this.m[2][2] = t.m[2][0] * src.m[0][2] + t.m[2][1] * src.m[1][2] + t.m[2][2] * src.m[2][2] + t.m[2][3] * src.m[3][2];
        this.m[2][3] = t.m[2][0] * src.m[0][3] + t.m[2][1] * src.m[1][3] + t.m[2][2] * src.m[2][3] + t.m[2][3] * src.m[3][3];

        this.m[3][0] = t.m[3][0] * src.m[0][0] + t.m[3][1] * src.m[1][0] + t.m[3][2] * src.m[2][0] + t.m[3][3] * src.m[3][0];
        this.m[3][1] = t.m[3][0] * src.m[0][1] + t.m[3][1] * src.m[1][1] + t.m[3][2] * src.m[2][1] + t.m[3][3] * src.m[3][1];
        this.m[3][2] = t.m[3][0] * src.m[0][2] + t.m[3][1] * src.m[1][2] + t.m[3][2] * src.m[2][2] + t.m[3][3] * src.m[3][2];
        this.m[3][3] = t.m[3][0] * src.m[0][3] + t.m[3][1] * src.m[1][3] + t.m[3][2] * src.m[2][3] + t.m[3][3] * src.m[3][3];
    }


    /**
     * Inverts in place: fills m with the adjugate (transposed cofactors) of the old values, finds
     * the determinant from that, then scales by its reciprocal. Returns false on a zero
     * determinant; at that point m already holds the unscaled adjugate, not the original values.
     */
    public boolean inverse_e()
    {
        float d;
        Mtx44 mtx = new Mtx44();
        // The copy is the only source of the old values, since the sixteen assignments below
        // overwrite m while every one of them still reads old entries.
        mtx.assign(this);

        // Each entry is a signed 3×3 minor of the old matrix, written to the transposed position.
        // For scale(2,2,2) this entry is m[2][2]*m[3][3]*m[1][1] = 2*1*2 = 4, and every other term
        // is zero.
        m[0][0] = -mtx.m[2][3] * mtx.m[3][2] * mtx.m[1][1]
            + mtx.m[2][2] * mtx.m[3][3] * mtx.m[1][1]
            + mtx.m[2][3] * mtx.m[3][1] * mtx.m[1][2]
            - mtx.m[2][2] * mtx.m[3][1] * mtx.m[1][3]
            - mtx.m[3][3] * mtx.m[1][2] * mtx.m[2][1]
            + mtx.m[3][2] * mtx.m[1][3] * mtx.m[2][1];

        m[0][1] = mtx.m[0][1] * mtx.m[2][3] * mtx.m[3][2]
            - mtx.m[0][1] * mtx.m[2][2] * mtx.m[3][3]
            - mtx.m[2][3] * mtx.m[3][1] * mtx.m[0][2]
            + mtx.m[2][2] * mtx.m[3][1] * mtx.m[0][3]
            + mtx.m[3][3] * mtx.m[0][2] * mtx.m[2][1]
            - mtx.m[3][2] * mtx.m[0][3] * mtx.m[2][1];

        m[0][2] = -mtx.m[3][3] * mtx.m[0][2] * mtx.m[1][1]
            + mtx.m[3][2] * mtx.m[0][3] * mtx.m[1][1]
            + mtx.m[0][1] * mtx.m[3][3] * mtx.m[1][2]
            - mtx.m[3][1] * mtx.m[0][3] * mtx.m[1][2]
            - mtx.m[0][1] * mtx.m[3][2] * mtx.m[1][3]
            + mtx.m[3][1] * mtx.m[0][2] * mtx.m[1][3];

        m[0][3] = mtx.m[2][3] * mtx.m[0][2] * mtx.m[1][1]
            - mtx.m[2][2] * mtx.m[0][3] * mtx.m[1][1]
            - mtx.m[0][1] * mtx.m[2][3] * mtx.m[1][2]
            + mtx.m[0][1] * mtx.m[2][2] * mtx.m[1][3]
            + mtx.m[0][3] * mtx.m[1][2] * mtx.m[2][1]
            - mtx.m[0][2] * mtx.m[1][3] * mtx.m[2][1];

        m[1][0] = mtx.m[2][3] * mtx.m[3][2] * mtx.m[1][0]
            - mtx.m[2][2] * mtx.m[3][3] * mtx.m[1][0]
            - mtx.m[2][3] * mtx.m[3][0] * mtx.m[1][2]
            + mtx.m[2][2] * mtx.m[3][0] * mtx.m[1][3]
            + mtx.m[3][3] * mtx.m[1][2] * mtx.m[2][0]
            - mtx.m[3][2] * mtx.m[1][3] * mtx.m[2][0];

        m[1][1] = -mtx.m[0][0] * mtx.m[2][3] * mtx.m[3][2]
            + mtx.m[0][0] * mtx.m[2][2] * mtx.m[3][3]
            + mtx.m[2][3] * mtx.m[3][0] * mtx.m[0][2]
            - mtx.m[2][2] * mtx.m[3][0] * mtx.m[0][3]
            - mtx.m[3][3] * mtx.m[0][2] * mtx.m[2][0]
            + mtx.m[3][2] * mtx.m[0][3] * mtx.m[2][0];

        m[1][2] = mtx.m[3][3] * mtx.m[0][2] * mtx.m[1][0]
            - mtx.m[3][2] * mtx.m[0][3] * mtx.m[1][0]
            - mtx.m[0][0] * mtx.m[3][3] * mtx.m[1][2]
            + mtx.m[3][0] * mtx.m[0][3] * mtx.m[1][2]
            + mtx.m[0][0] * mtx.m[3][2] * mtx.m[1][3]
            - mtx.m[3][0] * mtx.m[0][2] * mtx.m[1][3];

        m[1][3] = -mtx.m[2][3] * mtx.m[0][2] * mtx.m[1][0]
            + mtx.m[2][2] * mtx.m[0][3] * mtx.m[1][0]
            + mtx.m[0][0] * mtx.m[2][3] * mtx.m[1][2]
            - mtx.m[0][0] * mtx.m[2][2] * mtx.m[1][3]
            - mtx.m[0][3] * mtx.m[1][2] * mtx.m[2][0]
            + mtx.m[0][2] * mtx.m[1][3] * mtx.m[2][0];

        m[2][0] = -mtx.m[2][3] * mtx.m[3][1] * mtx.m[1][0]
            + mtx.m[2][3] * mtx.m[3][0] * mtx.m[1][1]
            - mtx.m[3][3] * mtx.m[1][1] * mtx.m[2][0]
            + mtx.m[3][1] * mtx.m[1][3] * mtx.m[2][0]
            + mtx.m[3][3] * mtx.m[1][0] * mtx.m[2][1]
            - mtx.m[3][0] * mtx.m[1][3] * mtx.m[2][1];

        m[2][1] = -mtx.m[0][1] * mtx.m[2][3] * mtx.m[3][0]
            + mtx.m[0][0] * mtx.m[2][3] * mtx.m[3][1]
            + mtx.m[0][1] * mtx.m[3][3] * mtx.m[2][0]
            - mtx.m[3][1] * mtx.m[0][3] * mtx.m[2][0]
            - mtx.m[0][0] * mtx.m[3][3] * mtx.m[2][1]
            + mtx.m[3][0] * mtx.m[0][3] * mtx.m[2][1];

        m[2][2] = -mtx.m[0][1] * mtx.m[3][3] * mtx.m[1][0]
            + mtx.m[3][1] * mtx.m[0][3] * mtx.m[1][0]
            + mtx.m[0][0] * mtx.m[3][3] * mtx.m[1][1]
            - mtx.m[3][0] * mtx.m[0][3] * mtx.m[1][1]
            + mtx.m[0][1] * mtx.m[3][0] * mtx.m[1][3]
            - mtx.m[0][0] * mtx.m[3][1] * mtx.m[1][3];

        m[2][3] = mtx.m[0][1] * mtx.m[2][3] * mtx.m[1][0]
            - mtx.m[0][0] * mtx.m[2][3] * mtx.m[1][1]
            + mtx.m[0][3] * mtx.m[1][1] * mtx.m[2][0]
            - mtx.m[0][1] * mtx.m[1][3] * mtx.m[2][0]
            - mtx.m[0][3] * mtx.m[1][0] * mtx.m[2][1]
            + mtx.m[0][0] * mtx.m[1][3] * mtx.m[2][1];

        m[3][0] = mtx.m[2][2] * mtx.m[3][1] * mtx.m[1][0]
            - mtx.m[2][2] * mtx.m[3][0] * mtx.m[1][1]
            + mtx.m[3][2] * mtx.m[1][1] * mtx.m[2][0]
            - mtx.m[3][1] * mtx.m[1][2] * mtx.m[2][0]
            - mtx.m[3][2] * mtx.m[1][0] * mtx.m[2][1]
            + mtx.m[3][0] * mtx.m[1][2] * mtx.m[2][1];

        m[3][1] = mtx.m[0][1] * mtx.m[2][2] * mtx.m[3][0]
            - mtx.m[0][0] * mtx.m[2][2] * mtx.m[3][1]
            - mtx.m[0][1] * mtx.m[3][2] * mtx.m[2][0]
            + mtx.m[3][1] * mtx.m[0][2] * mtx.m[2][0]
            + mtx.m[0][0] * mtx.m[3][2] * mtx.m[2][1]
            - mtx.m[3][0] * mtx.m[0][2] * mtx.m[2][1];

        m[3][2] = mtx.m[0][1] * mtx.m[3][2] * mtx.m[1][0]
            - mtx.m[3][1] * mtx.m[0][2] * mtx.m[1][0]
            - mtx.m[0][0] * mtx.m[3][2] * mtx.m[1][1]
            + mtx.m[3][0] * mtx.m[0][2] * mtx.m[1][1]
            - mtx.m[0][1] * mtx.m[3][0] * mtx.m[1][2]
            + mtx.m[0][0] * mtx.m[3][1] * mtx.m[1][2];

        m[3][3] = -mtx.m[0][1] * mtx.m[2][2] * mtx.m[1][0]
            + mtx.m[0][0] * mtx.m[2][2] * mtx.m[1][1]
            - mtx.m[0][2] * mtx.m[1][1] * mtx.m[2][0]
            + mtx.m[0][1] * mtx.m[1][2] * mtx.m[2][0]
            + mtx.m[0][2] * mtx.m[1][0] * mtx.m[2][1]
            - mtx.m[0][0] * mtx.m[1][2] * mtx.m[2][1];

        // Laplace expansion of the determinant: old entries m[0][k] times adjugate entries
        // m[k][0]. For scale(2,2,2) this is 2*4 + 0 + 0 + 0 = 8.
        d = mtx.m[0][0]*m[0][0] + mtx.m[0][1]*m[1][0] + mtx.m[0][2]*m[2][0] + mtx.m[0][3]*m[3][0];

        // Only an exact zero is rejected; a nearly singular matrix passes and yields very large
        // entries. scale(0,1,1) gives d = 0*1 = 0 and returns false.
        if ( d != 0.0f )
            d = 1.0f / d;
        else
            return false;

        // Multiplies the adjugate by 1/d; continuing scale(2,2,2), 4 * 0.125 = 0.5, and m[3][3] =
        // 8 * 0.125 = 1.
        for ( int i = 0; i < 4; i++ )
        {
            for ( int j = 0; j < 4; j++ )
            {
                m[i][j] *= d;
            }
        }

        return true;
    }

    /*
      00 10 20 30
      01 11 21 31
      02 12 22 32
      03 13 23 33
    */

    /* 矩阵转置 */
    public void transport_e()
    {
        // 01 10
        swap(1, 0, 0, 1);

        // 02 20
        swap(2, 0, 0, 2);

        // 03 30
        swap(3, 0, 0, 3);

        // 12 21
        swap(2, 1, 1, 2);

        // 13 31
        swap(3, 1, 1, 3);

        // 23 32
        swap(3, 2, 2, 3);
    }

    /**
     * Writes only the translation slots, keeping the rotation and scale in the other entries and
     * leaving m[3][3] as it is.
     */
    public void setPosition(float x, float y, float z)
    {
        m[3][0] = x;
        m[3][1] = y;
        m[3][2] = z;
    }

    public void setPosition(Vec3 pos)
    {
        m[3][0] = pos.x;
        m[3][1] = pos.y;
        m[3][2] = pos.z;
    }

    /**
     * Fills the caller's vector instead of returning a new one.
     */
    public void getPosition(Vec3 pos)
    {
        pos.x = m[3][0];
        pos.y = m[3][1];
        pos.z = m[3][2];
    }

    public float getPositionX()
    {
        return m[3][0];
    }

    public float getPositionY()
    {
        return m[3][1];
    }

    public float getPositionZ()
    {
        return m[3][2];
    }

    /**
     * Unlike setPosition, this resets the whole matrix to the identity plus the translation.
     */
    public void translate(float x, float y, float z)
    {
        m[0][0] = 1.0f;     m[0][1] = 0.0f;     m[0][2] = 0.0f;     m[0][3] = 0.0f;
        m[1][0] = 0.0f;     m[1][1] = 1.0f;     m[1][2] = 0.0f;     m[1][3] = 0.0f;
        m[2][0] = 0.0f;     m[2][1] = 0.0f;     m[2][2] = 1.0f;     m[2][3] = 0.0f;
        m[3][0] = x;        m[3][1] = y;        m[3][2] = z;        m[3][3] = 1.0f;
    }

    /**
     * Builds rotatez(z), then multiplies in place by the x and then the y rotation, so the result
     * equals Z.mul(X).mul(Y); any earlier contents are discarded. Angles are in radians, as
     * Math.cos and Math.sin expect.
     */
    public void rotate(float x, float y, float z)
    {
        Mtx44 mtxRotateX = new Mtx44();
        Mtx44 mtxRotateY = new Mtx44();
        mtxRotateX.rotatex(x);
        mtxRotateY.rotatey(y);
        rotatez(z);
        mul_e(mtxRotateX);
        mul_e(mtxRotateY);
    }

    /**
     * Rotation about x in radians; for x = π/2, cos is about 0 and sin is 1, so m[1][2] = 1 and
     * m[2][1] = -1, while the first and last index rows stay as in the identity.
     */
    public void rotatex(float x)
    {
        float cosv = (float)Math.cos(x);
        float sinv = (float)Math.sin(x);
        m[0][0] = 1.0f;     m[0][1] = 0.0f;     m[0][2] = 0.0f;     m[0][3] = 0.0f;
        m[1][0] = 0.0f;     m[1][1] = cosv;     m[1][2] = sinv;     m[1][3] = 0.0f;
        m[2][0] = 0.0f;     m[2][1] = -sinv;    m[2][2] = cosv;     m[2][3] = 0.0f;
        m[3][0] = 0.0f;     m[3][1] = 0.0f;     m[3][2] = 0.0f;     m[3][3] = 1.0f;
    }

    /**
     * Same layout idea as rotatex, with the sine terms in m[0][2] (negated) and m[2][0].
     */
    public void rotatey(float y)
    {
        float cosv = (float)Math.cos(y);
        float sinv = (float)Math.sin(y);
        m[0][0] = cosv;     m[0][1] = 0.0f;     m[0][2] = -sinv;    m[0][3] = 0.0f;
        m[1][0] = 0.0f;     m[1][1] = 1.0f;     m[1][2] = 0.0f;     m[1][3] = 0.0f;
        m[2][0] = sinv;     m[2][1] = 0.0f;     m[2][2] = cosv;     m[2][3] = 0.0f;
        m[3][0] = 0.0f;     m[3][1] = 0.0f;     m[3][2] = 0.0f;     m[3][3] = 1.0f;
    }

    /**
     * Sine terms land in m[0][1] and m[1][0] (negated); the z row and column stay as in the
     * identity.
     */
    public void rotatez(float z)
    {
        float cosv = (float)Math.cos(z);
        float sinv = (float)Math.sin(z);
        m[0][0] = cosv;     m[0][1] = sinv;     m[0][2] = 0.0f;     m[0][3] = 0.0f;
        m[1][0] = -sinv;    m[1][1] = cosv;     m[1][2] = 0.0f;     m[1][3] = 0.0f;
        m[2][0] = 0.0f;     m[2][1] = 0.0f;     m[2][2] = 1.0f;     m[2][3] = 0.0f;
        m[3][0] = 0.0f;     m[3][1] = 0.0f;     m[3][2] = 0.0f;     m[3][3] = 1.0f;
    }

    /**
     * Overwrites the whole matrix; a zero factor makes it singular, so inverse_e on it returns
     * false.
     */
    public void scale(float x, float y, float z)
    {
        m[0][0] = x;    m[0][1] = 0.0f; m[0][2] = 0.0f; m[0][3] = 0.0f;
        m[1][0] = 0.0f; m[1][1] = y;    m[1][2] = 0.0f; m[1][3] = 0.0f;
        m[2][0] = 0.0f; m[2][1] = 0.0f; m[2][2] = z;    m[2][3] = 0.0f;
        m[3][0] = 0.0f; m[3][1] = 0.0f; m[3][2] = 0.0f; m[3][3] = 1.0f;
    }

    /**
     * Builds a view matrix: zaxis points from pos toward lookat, xaxis and yaxis complete the
     * frame, and the three axes fill entries m[0..2][0], m[0..2][1] and m[0..2][2].
     */
    public void look(Vec3 pos, Vec3 lookat, Vec3 up)
    {
        Vec3 zaxis = new Vec3();
        zaxis.assign(lookat);
        zaxis.sub_e(pos);
        zaxis.normalize_e();
        // up need not be perpendicular to the view direction; the cross product is perpendicular
        // to zaxis and is normalized here.
        Vec3 xaxis = up.cross(zaxis);
        xaxis.normalize_e();
        // zaxis and xaxis are unit length and perpendicular, so their cross product is already
        // unit length and needs no normalize.
        Vec3 yaxis = zaxis.cross(xaxis);

        m[0][0] = xaxis.x;  m[0][1] = yaxis.x;  m[0][2] = zaxis.x;  m[0][3] = 0;
        m[1][0] = xaxis.y;  m[1][1] = yaxis.y;  m[1][2] = zaxis.y;  m[1][3] = 0;
        m[2][0] = xaxis.z;  m[2][1] = yaxis.z;  m[2][2] = zaxis.z;  m[2][3] = 0;
        // The translation is the negated dot product with each axis, so pos itself maps to the
        // origin of the new frame.
        m[3][0] = -xaxis.dot(pos);    m[3][1] = -yaxis.dot(pos);   m[3][2] = -zaxis.dot(pos);    m[3][3] = 1.0f;
    }

    /**
     * fac is negative when zfar > znear, so m[2][2] = 1/(zfar-znear) and m[3][2] =
     * -znear/(zfar-znear), mapping znear to 0 and zfar to 1. Example: znear 1, zfar 11 gives fac =
     * -10, m[2][2] = 0.1 and m[3][2] = -0.1; z = 11 gives 1.1 - 0.1 = 1.
     */
    public void ortho(float width, float height, float znear, float zfar)
    {
        float fac = znear - zfar;
        m[0][0] = 2.0f / width; m[0][1] = 0.0f;         m[0][2] = 0.0f;         m[0][3] = 0.0f;
        m[1][0] = 0.0f;         m[1][1] = 2.0f / height;m[1][2] = 0.0f;         m[1][3] = 0.0f;
        m[2][0] = 0.0f;         m[2][1] = 0.0f;         m[2][2] = -1.0f / fac;  m[2][3] = 0.0f;
        m[3][0] = 0.0f;         m[3][1] = 0.0f;         m[3][2] = znear / fac;  m[3][3] = 1.0f;
    }
    /**
     * Inverts the 2/width that ortho stored, so width 4 gives m[0][0] = 0.5 and back 2/0.5 = 4.
     */
    public float ortho_width()  { return 2.0f / m[0][0]; }
    public float ortho_height() { return 2.0f / m[1][1]; }
    /**
     * -1/m[2][2] is -(zfar-znear); times m[3][2] = -znear/(zfar-znear) this gives znear back. With
     * 1 and 11: -10 * -0.1 = 1.
     */
    public float ortho_znear()  { return -1.0f / m[2][2] * m[3][2]; }
    /**
     * Adds the depth range 1/m[2][2] to znear: 1 + 10 = 11 in the example above.
     */
    public float ortho_zfar()   { return ortho_znear() + 1.0f / m[2][2]; }

    /**
     * m[2][3] = 1 copies z into the fourth component and m[3][3] = 0, so after division by that
     * component depth runs from 0 at znear to 1 at zfar. Example: znear 1, zfar 11 gives fac 1.1
     * and m[3][2] = -1.1; z = 11 gives (12.1 - 1.1) / 11 = 1, and z = 1 gives 0.
     */
    public void perspective(float width, float height, float znear, float zfar)
    {
        float fac = zfar / (zfar - znear);
        m[0][0] = 2.0f * znear / width; m[0][1] = 0.0f;                 m[0][2] = 0.0f; m[0][3] = 0.0f;
        m[1][0] = 0.0f;                 m[1][1] = 2.0f * znear / height;m[1][2] = 0.0f; m[1][3] = 0.0f;
        m[2][0] = 0.0f;                 m[2][1] = 0.0f;                 m[2][2] = fac;  m[2][3] = 1.0f;
        m[3][0] = 0.0f;                 m[3][1] = 0.0f;                 m[3][2] = -znear * fac;  m[3][3] = 0.0f;
    }

    /**
     * fovy is in radians; ys = 1/tan(fovy/2) and xs = ys/aspect. Example: fovy π/2 gives tan(π/4)
     * = 1, so ys = 1, and aspect 2 gives xs = 0.5. Depth entries match perspective.
     */
    public void perspectivefov(float fovy, float aspect, float znear, float zfar)
    {
        float ys = 1.0f / (float)Math.tan(fovy / 2.0f);
        float xs = ys / aspect;
        float fac = zfar / (zfar - znear);
        m[0][0] = xs;  m[0][1] = 0.0f;        m[0][2] = 0.0f; m[0][3] = 0.0f;
        m[1][0] = 0.0f;                 m[1][1] = ys;       m[1][2] = 0.0f; m[1][3] = 0.0f;
        m[2][0] = 0.0f;                 m[2][1] = 0.0f;                 m[2][2] = fac;  m[2][3] = 1.0f;
        m[3][0] = 0.0f;                 m[3][1] = 0.0f;                 m[3][2] = -znear * fac;  m[3][3] = 0.0f;
    }

    public float perspective_width()    { return 1.0f; }
    public float perspective_height()   { return 1.0f; }
    public float perspective_fov()      { return 1.0f; }
    public float perspective_aspect()   { return 1.0f; }
    public float perspective_znear()    { return 1.0f; }
    public float perspective_zfar()     { return 1.0f; }

    /**
     * ortho leaves m[3][3] at 1 and both perspective builders set it to 0; identity, translate,
     * rotation and scale matrices also have 1 there and so read as orthographic.
     */
    public boolean isortho()    { return MathEx.almost(m[3][3], 1.0f); }
    /**
     * Each proj_* getter returns the ortho_* value when isortho holds and the perspective_* value
     * otherwise.
     */
    public float proj_width()   { return isortho() ? ortho_width() : perspective_width(); }
    public float proj_height()  { return isortho() ? ortho_height() : perspective_height(); }
    public float proj_znear()   { return isortho() ? ortho_znear() : perspective_znear(); }
    public float proj_zfar()    { return isortho() ? ortho_zfar() : perspective_zfar(); }

    /**
     * width and height go straight to the chosen builder, so for the perspective case they are
     * taken at the znear plane.
     */
    public void project(boolean bIsOrtho, float width, float height, float znear, float zfar)
    {
        if ( bIsOrtho )
            ortho(width, height, znear, zfar);
        else
            perspective(width, height, znear, zfar);
    }

    /** 交换元素m[y1][x1]和m[y2][x2] */
    public void swap(int x1, int y1, int x2, int y2)
    {
        // Argument order is second index then first: swap(1, 0, 0, 1) reads m[0][1] and m[1][0],
        // the pairing transport_e uses to swap mirror entries across the diagonal.
        float t = m[y1][x1];
        m[y1][x1] = m[y2][x2];
        m[y2][x2] = t;
    }

    /** 交换index1和index2向量索引 */
    public void swap(int index1, int index2)
    {
        // A flat index maps to m[index/4][index%4], so 6 means m[1][2]; only 0 to 15 are valid,
        // and anything else throws ArrayIndexOutOfBoundsException.
        float t = m[index1/4][index1%4];
        m[index1/4][index1%4] = m[index2/4][index2%4];
        m[index2/4][index2%4] = t;
    }

}
