/*
 * Holds one node of a scene built by AdgLoader, with its triangle faces, vertices, keyframe curves
 * and transforms, and projects and draws that mesh through the loader's shared Renderer. init
 * prepares a mesh in a fixed order: it caps material indices, drops groups when every material is
 * self-lit, computes face normals, splits shared vertices by group, seeds keyframe curves, fills
 * hide gaps, allocates reflection coordinates and builds the edge table. For each frame,
 * applyKeyframes and updateHidden set baseTransform and the HIDDEN bit. projectVertices then
 * back-face tests the faces, projects the visible vertices into screenPoints with clip flags, and
 * leaves the inverse transform in tempTransform. draw reads that inverse for lighting, so it must
 * come after projectVertices. The projection coefficients are static, so every segment overwrites
 * them.
 */
import java.awt.Rectangle;

class Segment
{
    float offsetX;
    float offsetY;
    Renderer renderer;
    int parentIndex;
    int nextIndex;
    int childIndex;
    int targetIndex;
    float weight;
    float spacing;
    float fov;
    float baseFov;
    /**
     * Marks face corners not yet remapped in mergeVertices, so real vertex indices must stay below
     * it.
     */
    static final int MASK_LOW16 = 65535;
    /**
     * Values for type; of these, only DUMMY changes behaviour here, in draw and buildEdges.
     */
    static final int NULL = 0;
    static final int DUMMY = 1;
    static final int CAMERA = 2;
    static final int OBJECT = 3;
    static final int LIGHT = 4;
    static final int TARGET = 5;
    /**
     * One bit per axis in lockFlags, bits 16 to 24, above the low 16 bits.
     */
    static final int LOCK_POS_X = 65536;
    static final int LOCK_POS_Y = 131072;
    static final int LOCK_POS_Z = 262144;
    static final int LOCK_ROT_X = 524288;
    static final int LOCK_ROT_Y = 0x100000;
    static final int LOCK_ROT_Z = 0x200000;
    static final int LOCK_SCL_X = 0x400000;
    static final int LOCK_SCL_Y = 0x800000;
    static final int LOCK_SCL_Z = 0x1000000;
    /**
     * Bits 16 to 18 of lockFlags, 0x70000.
     */
    static final int LOCK_POS = 458752;
    /**
     * Bits 19 to 21 of lockFlags, 0x380000.
     */
    static final int LOCK_ROT = 3670016;
    /**
     * Bits 22 to 24 of lockFlags, 0x1C00000.
     */
    static final int LOCK_SCL = 29360128;
    /**
     * All nine lock bits, 16 to 24, 0x1FF0000.
     */
    static final int LOCK_ALL = 33488896;
    /**
     * Bit of flags that updateHidden sets per frame; draw ignores light nodes that carry it.
     */
    static final int HIDDEN = 1;
    String name;
    int type;
    int flags;
    int defaultGroup;
    int faceCount;
    Face faces[];
    /**
     * Vertex count after mergeVertices splits shared vertices, as counted by countLinks; it sizes
     * reducedVertices and shadeValues.
     */
    int bucketCount;
    int vertexCount;
    Vector3 vertices[];
    /**
     * One summed and normalized face normal per vertex after mergeVertices, used for shading and
     * reflection coordinates.
     */
    Vector3 reducedVertices[];
    float texU[];
    float texV[];
    /**
     * Set to 255 by initTextures when any face material has a nonzero reflect; draw computes texU
     * and texV only while it is above zero.
     */
    int textureAlpha;
    Link callback;
    int drawnEdgeCount;
    /**
     * Screen positions in 1/16 pixel units, since a shift by 4 gives the pixel; an entry is null
     * while its vertex lies behind the near plane.
     */
    Point2 screenPoints[];
    int lockFlags;
    int index;
    /**
     * Group of each face; values index 33-entry arrays, so they must be 0 to 32, and group 0 never
     * shares a vertex between faces.
     */
    byte faceGroups[];
    /**
     * Per vertex 1/z after projection, or the near limit for vertices behind it.
     */
    float depths[];
    boolean hiddenFlag;
    Vector3 modelCentroid;
    Vector3 modelPosition;
    Vector3 modelAngles;
    Vector3 modelScale;
    AnimatedRange easing;
    PathInterpolator rotationCurve;
    PathInterpolator positionCurve;
    PathInterpolator scaleCurve;
    Matrix baseTransform;
    Matrix transform;
    Matrix modelTransform;
    Matrix tempTransform;
    /**
     * One entry per track; fillHideGaps replaces negative entries, and a positive entry hides the
     * node for that frame.
     */
    int hide[];
    int shadeValues[];
    /**
     * Counts the visible faces that use each vertex during the back-face pass, then holds outcode
     * bits 1, 2, 4, 8, or 16 for a vertex behind the near plane.
     */
    int vertexFlags[];
    /**
     * Number of visible faces that use each edge; drawEdges draws only edges with exactly one.
     */
    int edgeFlags[];
    /**
     * Edge keys packed as (a << 16) + b, with slot 0 reserved for key 0.
     */
    int edgeKeys[];
    int edgeKeyCount;
    AdgLoader model;
    Rectangle bounds;

    /**
     * Pushes the face onto the front of the vertex's list, so each list ends up in reverse face
     * order.
     */
    boolean addNode(int vertexIndex, int faceIndex)
    {
        Node node = new Node();
        if(node == null)
            return false;
        node.value = faceIndex;
        node.next = links[vertexIndex];
        links[vertexIndex] = node;
        return true;
    }

    /**
     * Rebuilds the edge table, because buildEdges makes it only when picking, for DUMMY, or when a
     * callback is set.
     */
    void setCallback(Link cb)
    {
        callback = cb;
        buildEdges();
    }

    /**
     * Drops the face groups when every face material has a nonzero selfLit, which makes
     * mergeVertices return early; clampFaceMaterials runs first so the material lookup stays
     * bounded.
     */
    void clearFaceFlags()
    {
        if(vertices == null)
            return;
        if(faces == null)
            return;
        if(faceGroups == null && defaultGroup == 0)
            return;
        for(int i = 0; i < faceCount; i++)
        {
            TextureMaker mat = model.materials[faces[i].index];
            // Any face whose material has selfLit == 0 keeps the grouping. The groups are cleared
            // only when every material is solid.
            if(mat.selfLit == 0)
                return;
        }

        defaultGroup = 0;
        faceGroups = null;
    }

    /**
     * Back-face tests every face against the eye, then projects each vertex used by a visible face
     * into screenPoints, depths and vertexFlags.
     */
    void projectVertices()
    {
        if(faceCount <= 0)
            return;
        // The inverted transform puts the eye in model space; draw also reuses tempTransform for
        // light positions.
        tempTransform.set(transform);
        tempTransform.invert();
        Vector3 eye = tempTransform.getTranslation();
        // These arrays are allocated once at the vertexCount of the first call, so mergeVertices
        // must have settled vertexCount before then.
        if(screenPoints == null)
        {
            screenPoints = new Point2[vertexCount];
            vertexFlags = new int[vertexCount];
            for(int i = 0; i < vertexCount; i++)
                screenPoints[i] = new Point2();

        }
        // Per-frame counts start at zero, because the face loop below increments them.
        if(vertexFlags != null)
        {
            for(int i = 0; i < vertexFlags.length; i++)
                vertexFlags[i] = 0;

        }
        if(edgeFlags != null)
        {
            for(int i = 0; i < edgeFlags.length; i++)
                edgeFlags[i] = 0;

        }
        // Depths are kept only when a depth buffer or CORR mode needs them.
        if(renderer.depthBuffer != null || (renderer.modeFlags & Renderer.CORR) != 0)
        {
            if(depths == null)
                depths = new float[vertexCount];
        } else
        {
            depths = null;
        }
        // Screen X comes from row m0x and screen Y from row m2x, scaled by the renderer; depth
        // comes from row m1x.
        projX0 = renderer.scaleX * transform.m00;
        projY0 = renderer.scaleY * transform.m20;
        projZ0 = transform.m10;
        projX1 = renderer.scaleX * transform.m01;
        projY1 = renderer.scaleY * transform.m21;
        projZ1 = transform.m11;
        projX2 = renderer.scaleX * transform.m02;
        projY2 = renderer.scaleY * transform.m22;
        projZ2 = transform.m12;
        projX3 = renderer.scaleX * transform.m03;
        projY3 = renderer.scaleY * transform.m23;
        projZ3 = transform.m13;
        // In the shadow pass both the X translation and the resulting sx are shifted by fixed
        // offsets.
        if(renderer.shadowPass)
            projX3 += 6881280000F;
        // In RECT mode bounds is reset here and then grows with each projected cell.
        if((renderer.modeFlags & Renderer.RECT) > 0)
            renderer.resetBounds(bounds);
        int j = 0;
        // A face is visible when eye·normal exceeds face.area, which holds normal·v2, so the eye
        // lies on the front side of the face's plane.
        do
        {
            if(j >= faceCount)
                break;
            Face face = faces[j];
            float dot = eye.dot(face.normal);
            if(dot > face.area)
            {
                face.selected = true;
                vertexFlags[face.v0]++;
                vertexFlags[face.v1]++;
                vertexFlags[face.v2]++;
                if(edgeFlags != null)
                {
                    edgeFlags[face.nb0]++;
                    edgeFlags[face.nb1]++;
                    edgeFlags[face.nb2]++;
                }
            } else
            {
                face.selected = false;
            }
            j++;
        } while(true);
        // Only vertices with a visible face are projected; the rest keep their old screen points.
        for(int i = 0; i < vertexCount; i++)
            if(vertexFlags[i] > 0)
            {
                renderer.vertexCount++;
                Vector3 vertex = vertices[i];
                Point2 point = screenPoints[i];
                float zn = (projZ0 * vertex.x + projZ1 * vertex.y + projZ2 * vertex.z) + projZ3;
                float zNear = 0.001F;
                // A vertex at depth 0.001 or nearer gets flag 16 alone and a null screen point.
                if(zn <= zNear)
                {
                    screenPoints[i] = null;
                    vertexFlags[i] = 16;
                    if(depths != null)
                        depths[i] = zNear;
                } else
                {
                    if(screenPoints[i] == null)
                        point = screenPoints[i] = new Point2();
                    // depthCurrent keeps the deepest vertex seen across every segment drawn.
                    if(zn > renderer.depthCurrent)
                        renderer.depthCurrent = zn;
                    // The perspective divide multiplies by the reciprocal, and that reciprocal is
                    // what depths stores.
                    zn = 1.0F / zn;
                    if(depths != null)
                        depths[i] = zn;
                    int sx = (int)(((projX0 * vertex.x + projX1 * vertex.y + projX2 * vertex.z) + projX3) * zn + renderer.centerXf);
                    int sy = (int)(((projY0 * vertex.x + projY1 * vertex.y + projY2 * vertex.z) + projY3) * zn + renderer.centerYf);
                    if(renderer.shadowPass)
                        sx -= 1600;
                    point.x = sx;
                    point.y = sy;
                    int flags = 0;
                    // Outcodes on 16-unit cells: sx = -5 gives bx = -1 by arithmetic shift, so
                    // flag 1 is set and bx is clamped to 0; 2 means right, 4 above, 8 below.
                    int bx = sx >> 4;
                    if(bx < 0)
                    {
                        bx = 0;
                        flags |= 1;
                    }
                    if(bx > renderer.maxX)
                    {
                        bx = renderer.maxX;
                        flags |= 2;
                    }
                    int by = sy >> 4;
                    if(by < 0)
                    {
                        by = 0;
                        flags |= 4;
                    }
                    if(by > renderer.maxY)
                    {
                        by = renderer.maxY;
                        flags |= 8;
                    }
                    vertexFlags[i] = flags;
                    if((renderer.modeFlags & Renderer.RECT) > 0)
                        bounds.add(bx, by);
                }
            }

        // The bounds move from view to screen origin and are halved in supersample mode, so x = 40
        // becomes 20 + viewRect.x, then merge into the renderer's rectangle.
        if((renderer.modeFlags & Renderer.RECT) == 0)
            return;
        bounds.x += renderer.originX;
        bounds.y += renderer.originY;
        if(renderer.supersample)
        {
            bounds.x = (bounds.x >> 1) + renderer.viewRect.x;
            bounds.y = (bounds.y >> 1) + renderer.viewRect.y;
            bounds.width >>= 1;
            bounds.height >>= 1;
        }
        renderer.boundsRect.add(bounds);
    }

    /**
     * Splits baseTransform into scale, rotation and translation and passes each curve the matching
     * part, but only when at least one curve was loaded.
     */
    void initKeyframes()
    {
        if(model.trackCount < 1)
            return;
        if(rotationCurve == null && positionCurve == null && scaleCurve == null)
            return;
        Matrix m = new Matrix(baseTransform);
        // Here the return of scale() is treated as the scale, and dividing by it leaves rotation
        // and translation.
        Vector3 scale = m.scale();
        m.scale(new Vector3(scale).reciprocal());
        Vector3 rot = m.getEulerAngles();
        Vector3 pos = m.getTranslation();
        // A part still at its rest value gets no curve, so applyKeyframes leaves it out of the
        // rebuilt matrix.
        if(rotationCurve == null && !rot.equals(0.0F, 0.0F, 0.0F))
            rotationCurve = new PathInterpolator(1);
        if(positionCurve == null && !pos.equals(0.0F, 0.0F, 0.0F))
            positionCurve = new PathInterpolator(1);
        if(scaleCurve == null && !scale.equals(1.0F, 1.0F, 1.0F))
            scaleCurve = new PathInterpolator(1);
        if(rotationCurve != null)
            rotationCurve.init(rot);
        if(positionCurve != null)
            positionCurve.init(pos);
        if(scaleCurve != null)
            scaleCurve.init(scale);
    }

    public String toString()
    {
        return new StringBuffer().append(" ").append(name).append(" faces ").append(faceCount).append(texU != null ? " textured" : "").append(!hiddenFlag ? "" : " hidden").toString();
    }

    /**
     * An index of -1 means no parent, sibling, child or target; the renderer comes from the
     * loader, so all its segments draw through one renderer.
     */
    Segment(String modelName, AdgLoader ldr)
    {
        callback = null;
        offsetX = 0.0F;
        offsetY = 0.0F;
        weight = 1.0F;
        fov = 48F;
        baseFov = 48F;
        modelCentroid = new Vector3(0.0F);
        modelPosition = new Vector3(0.0F);
        modelAngles = new Vector3(0.0F);
        modelScale = new Vector3(1.0F);
        baseTransform = new Matrix(1.0F);
        transform = new Matrix(1.0F);
        modelTransform = new Matrix(1.0F);
        tempTransform = new Matrix(1.0F);
        bounds = new Rectangle();
        parentIndex = -1;
        nextIndex = -1;
        childIndex = -1;
        targetIndex = -1;
        model = ldr;
        renderer = ldr.renderer;
        name = modelName;
    }

    /**
     * Fills null keys by linear interpolation between known keys; entry 0 falls back to a copy of
     * zero, and trailing nulls take the last known key. For [A, null, null, B, null] over 5
     * tracks, entry 1 becomes A + (B - A)/3, entry 2 becomes A + 2(B - A)/3, and entry 4 is the
     * same object as entry 3.
     */
    void interpolateArray(Vector3 v[], Vector3 zero)
    {
        if(v == null)
            return;
        zero = new Vector3(zero);
        int prev = 0;
        int i = 1;
        if(v[prev] == null)
            v[prev] = zero;
        else
            zero = v[prev];
        for(; i < model.trackCount; i++)
        {
            // Skips ahead to the next known key.
            for(; i < model.trackCount && v[i] == null; i++);
            if(i == model.trackCount)
            {
                i--;
                if(v[i] == null)
                    v[i] = v[prev];
            }
            Vector3 delta = (new Vector3(v[i])).subtract(v[prev]);
            for(int j = prev + 1; j < i; j++)
            {
                Vector3 scaled = new Vector3(delta);
                scaled.scale((float)(j - prev) / (float)(i - prev));
                Vector3 result = new Vector3(v[prev]);
                result.add(scaled);
                v[j] = result;
            }

            prev = i;
        }

    }

    /**
     * Averages face corners rather than distinct vertices, so a vertex counts once per face;
     * 0.33333334/faceCount is 1/(3·faceCount), and 2 faces give 6 corners times 1/6.
     */
    void computeCentroid()
    {
        modelCentroid = new Vector3(0.0F);
        if(vertices == null)
            return;
        if(faces == null)
            return;
        if(faceCount == 0)
            return;
        for(int i = 0; i < faceCount; i++)
        {
            Face f = faces[i];
            modelCentroid.add(vertices[f.v0]);
            modelCentroid.add(vertices[f.v1]);
            modelCentroid.add(vertices[f.v2]);
        }

        modelCentroid.scale(0.33333334F / (float)faceCount);
    }

    /**
     * Caps each face's material index at materialCount.
     */
    void clampFaceMaterials()
    {
        if(vertices == null)
            return;
        if(faces == null)
            return;
        for(int i = 0; i < faceCount; i++)
        {
            Face face = faces[i];
            if(face.index > model.materialCount)
                face.index = model.materialCount;
        }

    }

    /**
     * normal = (v0 - v2) × (v1 - v2), normalized, so the facing follows the corner winding; area =
     * normal·v2 is the plane offset used by the back-face test.
     */
    void computeNormals()
    {
        if(vertices == null)
            return;
        if(faces == null)
            return;
        for(int i = 0; i < faceCount; i++)
        {
            Face face = faces[i];
            Vector3 a = (new Vector3(vertices[face.v0])).subtract(vertices[face.v2]);
            Vector3 b = (new Vector3(vertices[face.v1])).subtract(vertices[face.v2]);
            face.normal = (new Vector3(a)).cross(b);
            face.normal.normalize();
            face.area = face.normal.dot(vertices[face.v2]);
        }

    }

    /**
     * Only the first reflecting face matters; it sets textureAlpha and sizes texU and texV to the
     * current vertexCount, after mergeVertices.
     */
    void initTextures()
    {
        if(vertices == null)
            return;
        if(faces == null)
            return;
        if(reducedVertices == null)
            return;
        for(int i = 0; i < faceCount; i++)
        {
            if(model.materials[faces[i].index].reflect == 0)
                continue;
            textureAlpha = 255;
            if(texU == null)
                texU = new float[vertexCount];
            if(texV == null)
                texV = new float[vertexCount];
            break;
        }

    }

    /**
     * DUMMY nodes are not rendered and only pick their first selected face that pickTriangle
     * accepts; other nodes shade, set renderer arrays, then draw each visible face.
     */
    void draw()
    {
        if(faceCount <= 0)
            return;
        if(type == DUMMY)
        {
            boolean done = false;
            for(int i = 0; !done && i < faceCount; i++)
            {
                Face face = faces[i];
                if(face.selected)
                    done = renderer.pickTriangle(this, screenPoints[face.v0], screenPoints[face.v1], screenPoints[face.v2]);
            }

            return;
        }
        // Shade is 128 plus 127 times the light cosine, scaled by textureShift, so with a shift of
        // 0 a cosine of 1 gives 255 and -1 gives 1; outside FLAT mode lightDir stays zero and
        // every shade is the base 128.
        int shade = 128 << renderer.textureShift;
        int scale = 127 << renderer.textureShift;
        Vector3 lightDir = new Vector3();
        if((renderer.modeFlags & Renderer.FLAT) > 0)
        {
            if(model.lightIndices != null)
            {
                lightDir = new Vector3();
                float total = 0.0F;
                float power = 0.0F;
                short lights = 0;
                // Each visible light's position goes into model space; scaling by weight/dist²
                // leaves a vector of length weight/dist that points toward the light, and the sum
                // gives the direction.
                for(int i = 0; i < model.lightCount; i++)
                {
                    Segment node = model.nodes[model.lightIndices[i]];
                    if((node.flags & HIDDEN) <= 0)
                    {
                        Vector3 offset = tempTransform.transform(new Vector3(node.transform.getTranslation()));
                        float dist = offset.length();
                        lights++;
                        float intensity = 1.0F * node.weight;
                        power += intensity;
                        offset.scale(intensity / dist / dist);
                        lightDir.add(offset);
                    }
                }

                // With no visible light, or a total weight under 0.01, everything is shaded 0; a
                // total under 1 dims both terms in proportion.
                if(lights == 0 || power < 0.01)
                {
                    scale = 0;
                    shade = 0;
                } else
                {
                    lightDir.normalize();
                    if(power < 1.0F)
                    {
                        shade = (int)((float)shade * power);
                        scale = (int)((float)scale * power);
                    }
                }
            } else
            {
                // Without light nodes, the renderer's global direction is turned into model space.
                lightDir = new Vector3(renderer.lightDirection);
                lightDir.transform(tempTransform);
                lightDir.normalize();
            }
        }
        // Per-vertex shades need merged normals; otherwise shadeValues is null and a per-face
        // shade is set below when a palette exists.
        if((renderer.modeFlags & Renderer.SELF) == 0 && reducedVertices != null)
        {
            if(shadeValues == null)
                shadeValues = new int[bucketCount];
            for(int i = 0; i < bucketCount; i++)
                if(reducedVertices[i] != null)
                    shadeValues[i] = shade + (int)((float)scale * lightDir.dot(reducedVertices[i]));

        } else
        {
            shadeValues = null;
        }
        // Reflection coordinates mix the view-rotated vertex normal with the normalized
        // transformed position; indexing reducedVertices by vertex relies on vertexCount equalling
        // bucketCount after mergeVertices.
        if(textureAlpha > 0 && (renderer.modeFlags & Renderer.REFL) > 0)
        {
            Matrix tr = transform;
            for(int i = 0; i < vertexCount; i++)
            {
                Vector3 v = reducedVertices[i];
                texU[i] = 0.4F * Math.abs(1.0F + (v.x * tr.m00 + v.y * tr.m10 + v.z * tr.m20));
                texV[i] = 0.4F * Math.abs(1.0F - (v.x * tr.m01 + v.y * tr.m11 + v.z * tr.m21));
                Vector3 t = transform.transform(vertices[i]);
                t.normalize();
                texU[i] -= t.x;
                texV[i] -= t.z;
            }

        }
        // The renderer reads these arrays through the face indices in its draw calls, so they must
        // be set before the face loop.
        renderer.vertices = screenPoints;
        renderer.depths = depths;
        renderer.shades = shadeValues;
        renderer.texU = texU;
        renderer.texV = texV;
        renderer.edgeFlags = edgeFlags;
        for(int i = 0; i < faceCount; i++)
        {
            Face face = faces[i];
            // A face is drawn if it passed the back-face test and its three vertices share no
            // outcode bit; flags 1, 5 and 1 share bit 1, so a face wholly left of the screen is
            // skipped.
            if(face.selected && (vertexFlags[face.v0] & vertexFlags[face.v1] & vertexFlags[face.v2]) == 0)
            {
                renderer.faceCount++;
                renderer.setTexture(model.materials[face.index]);
                if((renderer.modeFlags & Renderer.SELF) == 0 && shadeValues == null && renderer.palette != null)
                    renderer.shade0 = renderer.shade1 = renderer.shade2 = shade + (int)((float)scale * lightDir.dot(face.normal));
                // Bits 1, 2 and 4 of face.group select corners v0, v1, v2 as points, or edges
                // v0-v1, v1-v2, v2-v0 as lines.
                if((renderer.modeFlags & Renderer.POINT) > 0)
                {
                    if((face.group & 1) > 0)
                        drawPoint(face.v0);
                    if((face.group & 2) > 0)
                        drawPoint(face.v1);
                    if((face.group & 4) > 0)
                        drawPoint(face.v2);
                } else
                if((renderer.modeFlags & Renderer.WIRE) > 0)
                {
                    if((face.group & 1) > 0)
                        renderer.drawLine(screenPoints[face.v0], screenPoints[face.v1]);
                    if((face.group & 2) > 0)
                        renderer.drawLine(screenPoints[face.v1], screenPoints[face.v2]);
                    if((face.group & 4) > 0)
                        renderer.drawLine(screenPoints[face.v2], screenPoints[face.v0]);
                } else
                {
                    renderer.drawFace(face);
                }
            }
        }

        renderer.pickSegment(this);
    }

    // POINT mode: the vertex's pixel, when it is on the screen; fillPoint takes whole pixels.
    void drawPoint(int v)
    {
        if(vertexFlags[v] == 0)
            renderer.fillPoint(new Point2((screenPoints[v].x >> 4) + renderer.originX, (screenPoints[v].y >> 4) + renderer.originY));
    }

    /**
     * Builds per vertex a list of the faces that use it, with one entry for each corner.
     */
    boolean buildVertexLinks()
    {
        links = new Node[vertexCount];
        if(links == null)
            return false;
        for(int i = 0; i < faceCount; i++)
        {
            if(!addNode(faces[i].v0, i))
                return false;
            if(!addNode(faces[i].v1, i))
                return false;
            if(!addNode(faces[i].v2, i))
                return false;
        }

        return true;
    }

    /**
     * Linear search for the unordered pair, appending a new key when absent, which makes
     * buildEdges quadratic in faces; (2,5) packs to 131077 and (5,2) to 327682, and both find the
     * same slot.
     */
    int findEdge(int a, int b)
    {
        int i = (a << 16) + b;
        int j = (b << 16) + a;
        int k = 0;
        for(k = 0; k < edgeKeyCount; k++)
            if(edgeKeys[k] == i || edgeKeys[k] == j)
                return k;

        edgeKeys[edgeKeyCount++] = i;
        return k;
    }

    /**
     * easing remaps the frame first; the matrix is then rebuilt from rotation, then translation,
     * then scale, and that order sets the result.
     */
    void applyKeyframes(float frame)
    {
        if(model.trackCount <= 0)
            return;
        if(rotationCurve == null && positionCurve == null && scaleCurve == null)
            return;
        if(easing != null)
            frame = easing.advance(frame);
        baseTransform = new Matrix();
        if(rotationCurve != null)
            baseTransform.setEulerAngles(rotationCurve.get(frame));
        if(positionCurve != null)
            baseTransform.setTranslation(positionCurve.get(frame));
        if(scaleCurve != null)
            baseTransform.scale(scaleCurve.get(frame));
    }

    /**
     * With 5 tracks, frame 6.7 reads hide[6 % 4] = hide[2].
     */
    void updateHidden(float frame)
    {
        if(model.trackCount < 1)
            return;
        if(hide == null)
            return;
        // Indexes by frame modulo trackCount-1; one track has only entry 0.
        if(hide[model.trackCount > 1 ? (int)frame % (model.trackCount - 1) : 0] > 0)
            flags |= HIDDEN;
        else
            flags &= ~HIDDEN;
    }

    /**
     * Draws in selectColor each edge used by exactly one visible face, skipping reserved slot 0,
     * then restores the previous color; it relies on edgeFlags from this frame's projectVertices.
     */
    void drawEdges()
    {
label0:
        {
            if(edgeKeys == null)
                break label0;
            if(edgeFlags == null)
                break label0;
            int lineColor = renderer.currentColor;
            renderer.currentColor = renderer.selectColor;
            for(int i = 0; i < edgeKeys.length; i++)
            {
                int key = edgeKeys[i];
                if(edgeFlags[i] != 1 || key == 0)
                    continue;
                int v0 = edgeKeys[i] >> 16 & 0xffff;
                int v1 = edgeKeys[i] & 0xffff;
                renderer.totalLength++;
                renderer.drawLine(screenPoints[v0], screenPoints[v1]);
            }

            renderer.currentColor = lineColor;
        }
    }

    /**
     * Counts the vertices mergeVertices will make: per vertex, one for each distinct nonzero group
     * among its faces plus one for each face of group 0, so groups 3, 3, 5 and 0 give 3.
     */
    int countLinks() {
        int count = 0;
        int bucketCount[] = new int[33];

        for (int i = 0; i < vertexCount; i++) {

            Node node = links[i];

            for (int j = 0; j < 33; j++)
                bucketCount[j] = 0;

            while (node != null) {

                int bucket = faceGroups != null ? faceGroups[node.value] : defaultGroup;

                if (bucketCount[bucket] == 0 || bucket == 0)
                    count++;

                bucketCount[bucket]++;
                node = node.next;

            }
        }

        return count;
    }

    /**
     * Order matters: normals must exist before mergeVertices sums them, and texture arrays and
     * edges use the merged vertex indices.
     */
    void init()
    {
        clampFaceMaterials();
        clearFaceFlags();
        computeNormals();
        mergeVertices();
        initKeyframes();
        fillHideGaps();
        initTextures();
        buildEdges();
    }

    /**
     * Gives each face corner pair an edge slot in nb0 to nb2, shared by faces that have the same
     * vertex pair, and then trims edgeKeys to its used length; two triangles sharing one edge fill
     * 6 slots.
     */
    void buildEdges()
    {
        if(vertices == null)
            return;
        if(faces == null)
            return;
        if((renderer.modeFlags & Renderer.PICK) == 0 && type != DUMMY && callback == null)
            return;
        edgeKeys = new int[3 * faceCount + 1];
        edgeKeyCount = 0;
        edgeKeys[edgeKeyCount++] = 0;
        for(int i = 0; i < faceCount; i++)
        {
            Face f = faces[i];
            f.nb0 = findEdge(f.v0, f.v1);
            f.nb1 = findEdge(f.v1, f.v2);
            f.nb2 = findEdge(f.v2, f.v0);
        }

        edgeFlags = new int[edgeKeyCount];
        int backup[] = edgeKeys;
        edgeKeys = new int[edgeKeyCount];
        for(int i = 0; i < edgeKeyCount; i++)
            edgeKeys[i] = backup[i];

        backup = null;
    }

    /**
     * Negative entries copy the last non-negative one, and leading negatives become 0, so [-1, 1,
     * -1, 0, -1] becomes [0, 1, 1, 0, 0].
     */
    void fillHideGaps()
    {
        if(model.trackCount <= 0)
            return;
        if(hide == null)
            return;
        int last = 0;
        for(int i = 0; i < model.trackCount; i++)
            if(hide[i] < 0)
                hide[i] = last;
            else
                last = hide[i];

    }

    /**
     * Releases the per-vertex face lists by dropping links.
     */
    void clearLinks()
    {
        if(links == null)
            return;
        for(int i = 0; i < vertexCount; i++)
        {
            Node node;
            for(node = links[i]; node != null; node = node.next)
            {
                Node t = node;
                t = null;
            }

        }

        links = null;
    }

    // Splits vertices shared by faces of different groups and sums the face normals per resulting vertex.
    void mergeVertices() {
        // Sized 33, matching the group range 0 to 32.
        int groupCounts[] = new int[33];
        int remap[] = new int[33];
        int v0[];
        int v1[];
        int v2[];
        int index = 0;
        if(vertices == null)
            return;
        if(faces == null)
            return;
        if (faceGroups == null && defaultGroup == 0)
            return;
        if(!buildVertexLinks())
            return;
        bucketCount = countLinks();
        if(bucketCount <= 0)
            return;
        reducedVertices = new Vector3[bucketCount];
        Vector3[] newVertices = new Vector3[bucketCount];
        float newTexU[] = new float[bucketCount];
        float newTexV[] = new float[bucketCount];
        v0 = new int[faceCount];
        v1 = new int[faceCount];
        v2 = new int[faceCount];
        // Saves the original corners and marks every corner with MASK_LOW16, so a corner below it
        // has already been remapped.
        for (int i = 0; i < faceCount; i++) {
            v0[i] = faces[i].v0;
            faces[i].v0 = MASK_LOW16;
            v1[i] = faces[i].v1;
            faces[i].v1 = MASK_LOW16;
            v2[i] = faces[i].v2;
            faces[i].v2 = MASK_LOW16;
        }
        for (int i = 0; i < vertexCount; i++) {
            Node node = links[i];
            for (int j = 0; j < 33; j++)
                groupCounts[j] = 0;

            while (node != null) {
                Face face = faces[node.value];
                // A face whose corner at this vertex was already remapped is skipped, so a face
                // listed once per corner adds its normal only once.
                if (i == v0[node.value] && faces[node.value].v0 < MASK_LOW16 || i == v1[node.value] && faces[node.value].v1 < MASK_LOW16 || i == v2[node.value] && faces[node.value].v2 < MASK_LOW16) {
                    node = node.next;
                } else {
                    int bucket = faceGroups != null ? faceGroups[node.value] : defaultGroup;
                    // A new vertex is made for the first face of each nonzero group and for every
                    // group-0 face, matching countLinks; remap keeps its index for later faces of
                    // the same group.
                    if (groupCounts[bucket] == 0 || bucket == 0) {
                        remap[bucket] = index;
                        if (index >= bucketCount)
                            return;
                        index++;
                        reducedVertices[remap[bucket]] = new Vector3(0.0F);
                        newVertices[remap[bucket]] = new Vector3(vertices[i]);
                        if (texU != null)
                            newTexU[remap[bucket]] = texU[i];
                        if (texV != null)
                            newTexV[remap[bucket]] = texV[i];
                    }
                    if (i == v0[node.value])
                        face.v0 = remap[bucket];
                    if (i == v1[node.value])
                        face.v1 = remap[bucket];
                    if (i == v2[node.value])
                        face.v2 = remap[bucket];
                    // Sums unit face normals, and the normalize below turns them into the vertex
                    // normal.
                    reducedVertices[remap[bucket]].add(face.normal);
                    groupCounts[bucket]++;
                    node = node.next;
                }
            }
        }

        for(int i = 0; i < bucketCount; i++)
            reducedVertices[i].normalize();

        // Afterwards texU and texV are always arrays of bucketCount, filled with zeros when they
        // were null before.
        clearLinks();
        vertices = newVertices;
        texU = newTexU;
        texV = newTexV;
        vertexCount = bucketCount;
    }

    /**
     * Per-vertex face lists that exist only during mergeVertices.
     */
    Node links[];
    /**
     * Static, so every segment's projectVertices overwrites them.
     */
    static float projX0;
    static float projY0;
    static float projZ0;
    static float projX1;
    static float projY1;
    static float projZ1;
    static float projX2;
    static float projY2;
    static float projZ2;
    static float projX3;
    static float projY3;
    static float projZ3;
    float sign;
}
