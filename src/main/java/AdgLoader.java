/*
 * Reads a binary scene file, made of dotted tag paths each followed by a 4-byte little-endian size
 * and a payload, into tables of nodes, materials, lights and cameras, then draws the scene each
 * frame through a Renderer. loadADG reads tag and size pairs until the stream ends, splitTag turns
 * relative tag paths into tagParts, and the section name picks what the payload fills; init then
 * checks the data, picks the camera and selection, updates materials while advancing the progress
 * bar, and initializes every node. For each frame, renderScene calls layoutScene, which runs
 * update, prepareNodes (locks, keyframes, inverse camera matrix, collectVisible) and vertex
 * projection, and then draws the nodes in list. adg changes materials and nodes from text commands
 * and clears updated so the next layout updates the materials again.
 */
import java.awt.Color;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.util.StringTokenizer;

/**
 * Each instance holds one loaded scene, but viewer is static, so every loader shares one viewer;
 * it must be assigned before loadADG, init, adg or renderScene run, since all of them call it.
 */
class AdgLoader {

    String name;
    /**
     * cameraIndex and nodeIndex stay -1 unless a CURRENT tag names a known node; listPos and
     * listSize are the cursor and fill count for list; totalFaces is summed over all nodes in
     * init.
     */
    int drawCount, totalFaces, cameraIndex = -1, cameraCount, nodeIndex = -1, nodeCount, listPos, listSize, spareCount;
    int materialCount, spareTotal, lightCount;
    /**
     * pickedNode is whatever the renderer reports under the pick point after the last renderScene.
     */
    Segment cameraNode, selectNode, pickedNode;
    Segment[] nodes;
    /**
     * Node indices of LIGHT-type nodes, in the order their TYPE tags were read; its length is the
     * count from INFO.LIGHT.
     */
    int[] lightIndices;
    /**
     * Indices of the nodes with faces that collectVisible found this frame, in draw order; init
     * sizes it to nodeCount and addLinkNode grows it by one.
     */
    int[] list;
    /**
     * linkedCount is the number of nodes with a callback, recounted in each prepareNodes;
     * trackCount comes from INFO.TRACK and must be read before any track or THIDE tag, or those
     * readers throw.
     */
    int linkedCount, trackCount;
    /**
     * Animation frame from CURRENT.FRAME, passed to each node's keyframe and hide updates.
     */
    float frame;
    int frameRate = 1, sceneCount, totalMaterials;
    String envMap;
    String[] nodeNames, cameraNames, lightNames, materialNames;
    /**
     * Has materialCount + 1 slots; the last slot holds the "Default" material that init creates.
     */
    TextureMaker[] materials;
    TextureMaker currentMaterial;
    Color ambientColor = new Color(0x101010), diffuseColor = new Color(0x808080), specularColor = new Color(0xffffff);
    /**
     * updated true means the materials are current; adg clears it and update sets it again.
     * needsLayout is set by prepareNodes and cleared by renderScene.
     */
    boolean updated = false, needsLayout;
    Renderer renderer = null;
    /**
     * Built from REGISTRY strings and, in init, from all material, light and node names before
     * being passed to viewer.computeCode.
     */
    String registryKey = null;
    StreamTokenizer tokenizer;
    InputStream input;
    Page sceneState;
    static ADGview viewer;
    int depth;
    /**
     * tagParts holds up to ten components of the current tag path; tagDepth is how many leading
     * parts carry over from enclosing size-0 tags, and last is the index of the final part of the
     * tag just split.
     */
    String[] tagParts = new String[10];
    String sectionTag = "", sectionName = "", tagName = "";
    int last = 0, tagDepth = 0;

    /**
     * Scans the whole nodes array, not only the first nodeCount entries, and returns the first
     * exact name match or null; nodes must already be loaded.
     */
    Segment findNodeByName(String nodeName) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].name.equals(nodeName)) {
                return nodes[i];
            }
        }
        return null;
    }


    /**
     * Empty body, so calling it has no effect.
     */
    void onNodeChanged(Segment node) 
	{
    }


    /**
     * Materials are updated first so textures exist before projection; prepareNodes then rebuilds
     * list and only the nodes in it are projected.
     */
    void layoutScene() {
        update();
        prepareNodes();
        listPos = 0;
        while (listPos < listSize) {
            nodes[list[listPos]].projectVertices();
            listPos++;
        }
        // A positive depthCurrent scales both values; at zero or below, depthScale falls back to
        // MAX_DEPTH_F and depthStart to 1.
        renderer.depthScale = renderer.depthCurrent > 0.0f ?
            Renderer.MAX_DEPTH_F * renderer.depthCurrent : Renderer.MAX_DEPTH_F;
        renderer.depthStart = renderer.depthCurrent > 0 ? renderer.depthCurrent / Renderer.MAX_DEPTH_F : 1;
    }

    /**
     * Builds a node's world matrix without the camera. With a target other than itself, the node
     * faces from its own base translation toward the target's base translation and is placed at
     * its own base translation; otherwise its base transform is used as is. Its model transform is
     * appended, and then each ancestor's base times model transform is put in front, so for node N
     * under parent P under root R the result is R·P·N.
     */
    void computeWorldMatrix(int nodeIndex, Matrix outputMatrix) {
        int target = nodes[nodeIndex].targetIndex;
        Matrix parentMatrix = new Matrix();
        outputMatrix.set(1);
        if (target >= 0 && target != nodeIndex) {
            Vector3 nodePos = nodes[nodeIndex].baseTransform.getTranslation();
            outputMatrix.setDirection(nodes[target].baseTransform.getTranslation().subtract(nodePos));
            outputMatrix.setTranslation(nodePos);
        } else {
            outputMatrix.set(nodes[nodeIndex].baseTransform);
        }
        outputMatrix.multiply(nodes[nodeIndex].modelTransform);
        // walk up the parent chain, prepending each parent's transform
        for (int cur = nodes[nodeIndex].parentIndex; cur >= 0; cur = nodes[cur].parentIndex) {
            parentMatrix.set(nodes[cur].baseTransform);
            parentMatrix.multiply(nodes[cur].modelTransform);
            // Multiplying the parent's matrix on the left keeps ancestors outermost; the temporary
            // matrix is needed because the product is copied back into outputMatrix.
            parentMatrix.multiply(outputMatrix);
            outputMatrix.set(parentMatrix);
        }
    }

    /**
     * Clears model angle and position for the first nodeCount nodes. Only the translation is
     * written into modelTransform here; rotation and scale in the matrix stay until prepareNodes
     * rebuilds it, and modelScale is left as it is.
     */
    void reset() {
        if (nodes == null) {
            return;
        }
        int i = 0;
        for (; i < nodeCount; i++) {
            nodes[i].modelAngles.set(0, 0, 0);
            nodes[i].modelPosition.set(0, 0, 0);
            nodes[i].modelTransform.setTranslation(nodes[i].modelPosition);
        }
    }

    /**
     * Returns 0 to 255; end of stream throws EOFException, which loadADG treats as the normal end
     * of the file.
     */
    int readByte() throws IOException {
        int value = input.read();
        if (value < 0) {
            throw new EOFException();
        }
        return value;
    }

    /**
     * Reinterprets the 32 little-endian bits from readInt as an IEEE 754 float, so bytes 00 00 80
     * 3F give 1.0.
     */
    float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Restores speedScale to 1, then walks from the camera up through its parents; if the selected
     * node is the camera or one of its ancestors, speedScale becomes speedDamping. With a camera
     * set, selectNode must not be null.
     */
    void updateSelectionFade() {
         viewer.speedScale = 1;
        if (cameraNode == null) {
            return;
        }
        int idx = cameraNode.index;
        while (idx >= 0) {
            if (idx == selectNode.index) {
                  viewer.speedScale =  viewer.speedDamping;
                return;
            }
            idx = nodes[idx].parentIndex;
        }
    }

    AdgLoader(Renderer r, Page d) {
        renderer = r;
        sceneState = d;
    }

    /**
     * A positive value sets the mask bits and zero or a negative value clears them, and the result
     * is copied to the renderer. With flags 1 and mask 4, value 1 gives 5 and value 0 gives 1.
     */
    void setMode(int mask, int value) {
        if (value > 0) {
            sceneState.modeFlags = sceneState.modeFlags | mask;
        } else {
            sceneState.modeFlags = sceneState.modeFlags & ~mask;
        }
        renderer.modeFlags = sceneState.modeFlags;
    }

    /**
     * Payload is a short count followed by that many pairs of a short index and a byte value. The
     * first length entries are set to -1, and pairs whose index is not below length are read but
     * dropped; for example, with length 8 the pairs (3,1) and (10,0) leave only entry 3 set, to 1.
     */
    int[] readHide(int[] hideBuffer, int length) throws IOException {
        if (trackCount == 0) {
            throw new IndexOutOfBoundsException();
        }
        if (hideBuffer == null) {
            hideBuffer = new int[trackCount];
        }
        short count = readShort();
        int i = 0;
        for (; i < length; i++) {
            hideBuffer[i] = -1;
        }
        i = 0;
        while (i < count) {
            short idx = readShort();
            int value = readByte();
            if (idx < length) {
                hideBuffer[idx] = value;
            }
            i++;
        }
        return hideBuffer;
    }

    /**
     * Applies one text command to a material or node; value is split on commas and consumed by the
     * viewer's parse helpers. Returns whether anything changed, and an unknown object type or
     * command returns false; a change clears updated so the next layout updates the materials
     * again.
     */
    boolean adg(String objType, String objName, String cmd, String value) throws Exception {
        boolean changed = true;
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        if (objType.equals("material")) {
            int idx = indexOfName(objName, materialNames);
            if (idx < 0) {
                System.out.println("Can't find material " + objName);
                return false;
            }
            TextureMaker mat = materials[idx];
            if (cmd.equals("ambient")) {
                mat.ambientColor = new Color(viewer.parseColorToken(tokenizer));
            } else if (cmd.equals("diffuse")) {
                mat.diffuseColor = new Color(viewer.parseColorToken(tokenizer));
            } else if (cmd.equals("specular")) {
                mat.specularColor = new Color(viewer.parseColorToken(tokenizer));
            } else if (cmd.equals("reflect")) {
                mat.reflect = viewer.parseIntToken(tokenizer);
            } else if (cmd.equals("self")) {
                mat.selfLit = viewer.parseIntToken(tokenizer);
            } else if (cmd.equals("alpha")) {
                mat.clearBlack = viewer.parseIntToken(tokenizer) != 0;
            } else if (cmd.equals("transp")) {
                mat.transparency = viewer.parseIntToken(tokenizer);
            } else if (cmd.equals("power")) {
                mat.exponent = viewer.parseIntToken(tokenizer);
            } else if (cmd.equals("mapname")) {
                String path = viewer.nextTokenOrNull(tokenizer);
                // Objects.equals lets a null path compare equal to a null imagePath, so no change
                // is reported then.
                changed = !java.util.Objects.equals(path, mat.imagePath);
                if (changed) {
                    mat.imagePath = path;
                    // Dropping map while leaving imagePath set makes the material rebuild its
                    // image on the next update, because updated is cleared below.
                    mat.map = null;
                }
            } else if (cmd.equals("text")) {
                String txt = viewer.nextTokenOrNull(tokenizer);
                changed = !java.util.Objects.equals(txt, mat.text);
                if (changed) {
                    mat.text = txt;
                    mat.map = null;
                }
            } else if (cmd.equals("tint")) {
                int tint = viewer.parseColorToken(tokenizer);
                changed = tint != mat.tint;
                if (changed) {
                    mat.tint = tint;
                    mat.map = null;
                }
            } else {
                changed = false;
            }
            if (changed) {
                // Only this material is marked stale; the loader-wide flag is cleared at the end
                // of the method.
                mat.updated = false;
            }
        } else if (objType.equals("node")) {
            int idx = 0;
            // The wildcard keeps idx at 0 so the loop below starts from the first node.
            boolean wildcard = objName.equals("*");
            if (wildcard) {
            } else {
                idx = indexOfName(objName, nodeNames);
            }
            if (idx < 0) {
                System.out.println("Can't find node " + objName);
                return false;
            }
            // "*" applies the command to every node from index 0 on
            while (idx < nodeCount) {
                Segment node = nodes[idx];
                if (cmd.equals("start")) {
                    // parseRange replaces any easing the node had, so a later goto starts from its
                    // current value.
                    node.easing = viewer.parseRange(tokenizer);
                } else if (cmd.equals("goto")) {
                    int target = viewer.parseIntToken(tokenizer);
                    // With no easing yet, the range starts and ends at the target; otherwise it
                    // runs from the easing's current value to the target.
                    int start = node.easing == null ? target : (int) node.easing.get();
                    node.easing = new AnimatedRange(start, target, 1);
                } else if (cmd.equals("pos")) {
                    node.modelPosition.x = viewer.parseFloatToken(tokenizer);
                    node.modelPosition.y = viewer.parseFloatToken(tokenizer);
                    node.modelPosition.z = viewer.parseFloatToken(tokenizer);
                } else if (cmd.equals("rot")) {
                    node.modelAngles.x = viewer.parseFloatToken(tokenizer);
                    node.modelAngles.y = viewer.parseFloatToken(tokenizer);
                    node.modelAngles.z = viewer.parseFloatToken(tokenizer);
                } else if (cmd.equals("scl")) {
                    node.modelScale.x = viewer.parseFloatToken(tokenizer);
                    node.modelScale.y = viewer.parseFloatToken(tokenizer);
                    node.modelScale.z = viewer.parseFloatToken(tokenizer);
                } else if (cmd.equals("hide")) {
                    node.hiddenFlag = viewer.parseIntToken(tokenizer) != 0;
                } else {
                    // An unknown command still walks every node under the wildcard, and the result
                    // is false.
                    changed = false;
                }
                if (wildcard) {
                    idx++;
                    // The tokenizer is rebuilt because the previous node consumed its tokens; each
                    // node then parses the same values.
                    tokenizer = new StringTokenizer(value, ",");
                } else {
                    break;
                }
            }
        } else {
            changed = false;
        }
        if (changed) {
            updated = false;
        }
        return changed;
    }

    /**
     * Empties list and then rebuilds it; with no nodes, or no cameras, it returns with an empty
     * list so nothing is drawn. Each node gets its model transform rebuilt from angles, position
     * and scale, followed by its keyframes and hidden state for frame. The camera's world matrix
     * is then scaled for projection and inverted, and collectVisible walks the scene from node 0
     * with that matrix.
     */
    void prepareNodes() {
        listSize = 0;
        listPos = 0;
        needsLayout = true;
        if (nodes == null) {
            return;
        }
        if (nodeCount == 0) {
            return;
        }
        if (cameraCount == 0) {
            return;
        }
        linkedCount = 0;
        int i = 0;
        for (; i < nodeCount; i++) {
            Segment node = nodes[i];
            if (node.callback != null) {
                // Counted here because renderScene only draws edges on nodes with callbacks once
                // any callback exists.
                linkedCount++;
            }
            // locked position/rotation/scale components are forced to zero
            int lockBits = node.lockFlags & Segment.LOCK_ALL;
            if (lockBits != 0) {
                if ((lockBits & Segment.LOCK_POS_X) != 0) {
                    node.modelPosition.x = 0;
                }
                if ((lockBits & Segment.LOCK_POS_Y) != 0) {
                    node.modelPosition.y = 0;
                }
                if ((lockBits & Segment.LOCK_POS_Z) != 0) {
                    node.modelPosition.z = 0;
                }
                if ((lockBits & Segment.LOCK_ROT_X) != 0) {
                    node.modelAngles.x = 0;
                }
                if ((lockBits & Segment.LOCK_ROT_Y) != 0) {
                    node.modelAngles.y = 0;
                }
                if ((lockBits & Segment.LOCK_ROT_Z) != 0) {
                    node.modelAngles.z = 0;
                }
                if ((lockBits & Segment.LOCK_SCL_X) != 0) {
                    node.modelScale.x = 0;
                }
                if ((lockBits & Segment.LOCK_SCL_Y) != 0) {
                    node.modelScale.y = 0;
                }
                if ((lockBits & Segment.LOCK_SCL_Z) != 0) {
                    node.modelScale.z = 0;
                }
            }
            // Rotation is set before translation and scale; applyKeyframes runs after, on a matrix
            // already holding the locked and commanded values.
            node.modelTransform.setEulerAngles(node.modelAngles);
            node.modelTransform.setTranslation(node.modelPosition);
            node.modelTransform.scale(node.modelScale);
            node.applyKeyframes(frame);
            node.updateHidden(frame);
        }
        // z holds the screen aspect and y the reciprocal of the tangent of half the field of view.
        // For 640 by 480 and a 90 degree fov, z is 0.75 and y is 1 because tan 45° is 1.
        Vector3 projScale = new Vector3(1, 1, (float) renderer.height / renderer.width);
        projScale.y = (float) (1 / Math.tan(cameraNode.fov * Matrix.DEG_TO_RAD / 2));
        computeWorldMatrix(cameraNode.index, cameraNode.transform);
        cameraNode.transform.scale(projScale);
        // After inversion the matrix maps world space into the scaled camera space, and
        // collectVisible multiplies every node's transform onto it.
        cameraNode.transform.invert();
        depth = 0;
        // Node 0 must head the root sibling chain, since the walk starts there and follows
        // nextIndex and childIndex.
        collectVisible(0, cameraNode.transform);
    }

    /**
     * Fills in only the missing view ranges of sceneState from the first four vertices of
     * nodes[1], and returns true when at least one was missing. r is the length of the sum of
     * those vertices divided by 4, the distance of their average from the origin.
     */
    boolean computePanAngles() {
        if (sceneState == null) {
            return false;
        }
        if (sceneState.rangeY == null || sceneState.rangeF == null) {
            float angle1 = 0, angle2 = 0;
            Segment node = nodes[1];
            Vector3 avgPos = new Vector3();
            float r = (avgPos.add(node.vertices[0]).add(node.vertices[1]).add(node.vertices[2]).add(node.vertices[3])).length() / 4;
            float z0 = node.vertices[0].z, z1 = node.vertices[1].z;
            if (sceneState.rangeY == null) {
                // rangeY spans 2 degrees on each side of the angle from the two vertices' mean z
                // over r.
                float angle = Matrix.RAD_TO_DEG * (float) Math.atan(0.5f * (z1 + z0) / r);
                sceneState.rangeY = new AnimatedRange(angle - 2.0f, angle + 2.0f);
            }
            if (sceneState.rangeF == null) {
                float rightAngle = 45;
                angle1 = 114.59157f * (float) Math.atan(0.5 *
                        ((float) renderer.height / renderer.width) * (z1 - z0) / r) - 7.2f - 45;
                // angle2 is capped at 0, and if that leaves it within 10 of -45 it becomes -35.
                // For angle1 = 20, angle2 is -10 and stays; for angle1 = -20, angle2 is -50, -50 +
                // 45 = -5 < 10, so it becomes -35.
                angle2 = angle1 - 30;
                if (angle2 > 0) {
                    angle2 = 0;
                }
                if (angle2 + 45 < 10) {
                    angle2 = -35;
                }
                sceneState.rangeF = new AnimatedRange(angle2, angle1);
            }
            return true;
        }
        return false;
    }

    // little-endian 16-bit value
    short readShort() throws IOException {
        int chk1 = input.read();
        int chk2 = input.read();
        if ((chk1 | chk2) < 0) {
            throw new EOFException();
        }
        return (short) ((chk2 << 8) + chk1);
    }


    /**
     * Adds a flat DUMMY quad named "$$$link" plus the old node count, appended to the end of the
     * root sibling chain that starts at node 0, and returns its name. The nodes, nodeNames and
     * list arrays are replaced by copies one longer, and nodeCount grows only at the end, so it
     * indexes the new node throughout. renderScene draws edges on picked nodes with this name
     * prefix.
     */
    String addLinkNode(Rectangle rec) {
        Segment[] oldNodes = this.nodes;
        this.nodes = new Segment[nodeCount + 1];
        String[] oldNodeNames = nodeNames;
        nodeNames = new String[nodeCount + 1];
        list = new int[nodeCount + 1];
        int i = 0;
        for (; i < nodeCount; i++) {
            nodeNames[i] = oldNodeNames[i];
            nodes[i] = oldNodes[i];
        }
        Object selectNodeBackup = null, cameraNodeBackup = null;
        i = nodeCount;
        String linkName = "$$$link" + nodeCount;
        nodeNames[i] = linkName;
        nodes[i] = new Segment(linkName, this);
        // append the new node to the end of the root sibling chain
        for (i = 0; nodes[i].nextIndex >= 0; i = nodes[i].nextIndex) {
        }
        nodes[i].nextIndex = nodeCount;
        Segment node = nodes[nodeCount];
        node.index = nodeCount;
        node.type = Segment.DUMMY;
        Matrix m = new Matrix();
        float size = 100;
        m.m13 = size;
        // Half-width and half-height come from the rectangle's angular size: with size 100 and
        // width 60, w = 100 · sin 30° = 50.
        float w = size * (float) Math.sin(rec.width * Matrix.DEG_TO_RAD * 0.5f),
                h = size * (float) Math.sin(rec.height * Matrix.DEG_TO_RAD * 0.5f);
        // Orientation comes from the rectangle's y and negated x, then the matrix carrying size in
        // m13 is appended.
        node.baseTransform.setEulerAngles(new Vector3(rec.y, 0, -rec.x));
        node.baseTransform.multiply(m);
        node.vertexCount = 4;
        node.vertices = new Vector3[node.vertexCount];
        node.vertices[0] = new Vector3(-w, 0, -h);
        node.vertices[1] = new Vector3(w, 0, -h);
        node.vertices[2] = new Vector3(w, 0, h);
        node.vertices[3] = new Vector3(-w, 0, h);
        node.faceCount = 2;
        node.faces = new Face[node.faceCount];
        node.faces[0] = new Face(0, 1, 2);
        node.faces[1] = new Face(0, 2, 3);
        // Faces 0-1-2 and 0-2-3 split the quad along its diagonal; init readies the node for
        // drawing.
        node.init();
        nodeCount++;
        return linkName;
    }

    /**
     * Resets the tables, then reads tag records until the stream ends; returns false on an
     * unreadable stream, bad data or a failed init. A tag with size 0 carries no payload and only
     * opens a level in splitTag: after "NODE" and "Box" with size 0, a "POS" tag resolves to
     * NODE.Box.POS.
     */
    boolean loadADG(String name) throws Exception {
        int counter = 0, counter2 = 0, counter3 = 0, colorValue = 0;
        String text = null;
        viewer.setProgressRange(0, 0.8f);
        input = ResourceLoader.load(name);
        registryKey = "";
        lightCount = 0;
        materialCount = 0;
        cameraCount = 0;
        nodeCount = 0;
        totalMaterials = 0;
        sceneCount = 0;
        materials = null;
        nodes = null;
        selectNode = null;
        cameraNode = null;
        tagDepth = 0;

        // A stream that cannot be opened skips parsing, and init then fails because no camera or
        // node was read.
        if (input == null) {} else {
            try {
                while (true) {
					// At end of stream readTag yields "" and the readInt that follows throws
					// EOFException, which ends the loop normally.
					tagName = readTag();
                    int size = readInt();
                    splitTag(tagName, size > 0);
                    if (size != 0) {
                        boolean tagRecognized = true;
                        // sectionTag is the first part, sectionName the second (or "" for a
                        // one-part path) and tagName the last.
                        sectionTag = last < 0 ? "" : tagParts[0];
                        sectionName = last < 1 ? "" : tagParts[1];
                        tagName = last < 0 ? "" : tagParts[last];
                        if (sectionTag.equals("INFO")) {
                            // Reads five strings in order; all but the title are appended to
                            // registryKey, and init checks the result against the title.
                            if (tagName.equals("REGISTRY")) {
                                viewer.titleParam = readString();
                                viewer.sourceParam = readString();
                                registryKey += viewer.sourceParam;
                                viewer.linkParam = readString();
                                registryKey += viewer.linkParam;
                                String appTag = readString();
                                registryKey += appTag;
                                text = readString();
                                registryKey += text;
                                viewer.infoShown = appTag.equals("REGAPP");
                                viewer.infoPanelShown = text.equals("REGDAT");
                                if (!viewer.infoPanelShown) {
                                    if (text.length() != 0) {
                                        // a timestamp within 30 seconds of now also counts as registered
                                        long l1 = Long.valueOf(text).longValue(),
                                                l2 = System.currentTimeMillis() / 1000L;
                                        if (Math.abs(l2 - l1) < 30) {
                                            viewer.infoPanelShown = viewer.infoShown = true;
                                        }
                                    }
                                }
                            } else if (tagName.equals("MATERIAL")) {
                                materialCount = readShort();
                                totalMaterials += materialCount;
                                // One spare slot is kept for the Default material; the empty name
                                // in the spare slot keeps indexOfName from hitting a null entry.
                                materials = new TextureMaker[materialCount + 1];
                                materialNames = new String[materialCount + 1];
                                int i = 0;
                                while (i < materialCount) {
                                    materialNames[i] = readString();
                                    materials[i] = new TextureMaker(materialNames[i], this);
                                    i++;
                                }
                                materialNames[materialCount] = "";
                            } else if (tagName.equals("LIGHT")) {
                                lightCount = readShort();
                                lightIndices = new int[lightCount];
                                lightNames = new String[lightCount];
                                int i = 0;
                                while (i < lightCount) {
                                    lightNames[i] = readString();
                                    i++;
                                }
                            } else if (tagName.equals("NODE")) {
                                // The NODE list must come before any CURRENT, TARGET or PARENT
                                // tag, since those resolve names against nodeNames.
                                nodeCount = readShort();
                                nodes = new Segment[nodeCount];
                                nodeNames = new String[nodeCount];
                                int i = 0;
                                while (i < nodeCount) {
                                    nodeNames[i] = readString();
                                    nodes[i] = new Segment(nodeNames[i], this);
                                    i++;
                                }
                            } else if (tagName.equals("CAMERA")) {
                                cameraCount = readShort();
                                cameraNames = new String[cameraCount];
                                int i = 0;
                                while (i < cameraCount) {
                                    cameraNames[i] = readString();
                                    i++;
                                }
                            } else if (tagName.equals("TRACK")) {
                                trackCount = readShort();
                            } else {
                                if (tagName.equals("OBJECT")) {
                                    // OBJECT payloads are skipped by size.
                                    input.skip(size);
                                }
                                else 
								{
								    tagRecognized = false;
								}
                            }
                        } else if (sectionTag.equals("MODE")) {
                            // Each MODE tag carries one byte; nonzero sets the renderer flag and
                            // zero clears it.
                            if (tagName.equals("FILT")) {
                                setMode(Renderer.FILT, readByte());
                            } else if (tagName.equals("RECT")) {
                                setMode(Renderer.RECT, readByte());
                            } else if (tagName.equals("GRND")) {
                                setMode(Renderer.GRND, readByte());
                            } else if (tagName.equals("ZBUF")) {
                                setMode(Renderer.ZBUF, readByte());
                            } else if (tagName.equals("MAGN")) {
                                setMode(Renderer.MAGN, readByte());
                            } else if (tagName.equals("CORR")) {
                                setMode(Renderer.CORR, readByte());
                            } else {
                                tagRecognized = false;
                            }
                        } else if (sectionTag.equals("CURRENT")) {
                            if (tagName.equals("CAMERA")) {
                                // The camera name is looked up among node names, not cameraNames;
                                // an unknown name leaves -1 and init then falls back.
                                cameraIndex = indexOfName(readString(), nodeNames);
                            } else if (tagName.equals("NODE")) {
                                nodeIndex = indexOfName(readString(), nodeNames);
                            } else if (tagName.equals("FRAME")) {
                                frame = readShort();
                            } else {
                                tagRecognized = false;
                            }
                        } else if (sectionTag.equals("ENVIRONMENT")) {
                            if (tagName.equals("MAP")) {
                                envMap = readString();
                            } else if (tagName.equals("AMBIENT")) {
                                // Colors are read as 32-bit little-endian ints passed to Color.
                                ambientColor = new Color(readInt());
                            } else if (tagName.equals("DIFFUSE")) {
                                diffuseColor = new Color(readInt());
                            } else if (tagName.equals("SPECULAR")) {
                                specularColor = new Color(readInt());
                            } else {
                                tagRecognized = false;
                            }
                        } else if (sectionTag.equals("MATERIAL")) {
                            // The second path part must name a known material; otherwise the
                            // exception fails the whole load.
                            counter = indexOfName(sectionName, materialNames);
                            if (counter < 0) {
                                throw new IndexOutOfBoundsException();
                            }
                            currentMaterial = materials[counter];
                            if (tagName.equals("AMBIENT")) {
                                currentMaterial.ambientColor = new Color(readInt());
                            } else if (tagName.equals("DIFFUSE")) {
                                currentMaterial.diffuseColor = new Color(readInt());
                            } else if (tagName.equals("SPECULAR")) {
                                currentMaterial.specularColor = new Color(readInt());
                            } else if (tagName.equals("TINT")) {
                                currentMaterial.tint = readInt();
                            } else if (tagName.equals("REFLECT")) {
                                currentMaterial.reflect = readByte();
                            } else if (tagName.equals("SELF")) {
                                currentMaterial.selfLit = readByte();
                            } else if (tagName.equals("POWER")) {
                                currentMaterial.exponent = readByte();
                            } else if (tagName.equals("ALPHA")) {
                                // Any ALPHA tag sets clearBlack; its byte is read only to advance
                                // the stream.
                                currentMaterial.clearBlack = true;
                                readByte();
                            } else if (tagName.equals("MAPNAME")) {
                                currentMaterial.imagePath = readString();
                            } else if (tagName.equals("TRANSP")) {
                                currentMaterial.transparency = readByte();
                            } else {
                                tagRecognized = false;
                            }
                        } else if (sectionTag.equals("NODE")) {
                            // A second-to-last part of LOCK gives j = 1. For
                            // "NODE.Arm.L.LOCK.POS", last is 4, the loop adds tagParts[2] only,
                            // and the name is "Arm.L".
                            text = tagParts[last - 1];
                            int j = text.equals("LOCK") ? 1 : 0;
                            Segment node;
                            // node names may themselves contain dots, so rebuild the full name
                            text = sectionName;
                            int i = 2;
                            while (i < last - j) {
                                text += "." + tagParts[i];
                                i++;
                            }
                            // counter2 keeps the node index, because counter is reused for lock
                            // bits and loop indexes below.
                            counter2 = counter = indexOfName(text, nodeNames);
                            if (counter < 0) {
                                throw new IndexOutOfBoundsException();
                            }
                            node = nodes[counter];
                            if (j > 0) {
                                if (tagParts[last - 1].equals("LOCK")) {
                                    if (tagName.equals("POS")) {
                                        // Bits 1, 2 and 4 of the byte lock x, y and z; locks are
                                        // only ever added, and prepareNodes zeroes the locked
                                        // components each frame.
                                        counter = readByte();
                                        if ((counter & 1) != 0) {
                                            node.lockFlags |= Segment.LOCK_POS_X;
                                        }
                                        if ((counter & 2) != 0) {
                                            node.lockFlags |= Segment.LOCK_POS_Y;
                                        }
                                        if ((counter & 4) != 0) {
                                            node.lockFlags |= Segment.LOCK_POS_Z;
                                        }
                                    } else if (tagName.equals("ROT")) {
                                        counter = readByte();
                                        if ((counter & 1) != 0) {
                                            node.lockFlags |= Segment.LOCK_ROT_X;
                                        }
                                        if ((counter & 2) != 0) {
                                            node.lockFlags |= Segment.LOCK_ROT_Y;
                                        }
                                        if ((counter & 4) != 0) {
                                            node.lockFlags |= Segment.LOCK_ROT_Z;
                                        }
                                    } else if (tagName.equals("SCL")) {
                                        counter = readByte();
                                        if ((counter & 1) != 0) {
                                            node.lockFlags |= Segment.LOCK_SCL_X;
                                        }
                                        if ((counter & 2) != 0) {
                                            node.lockFlags |= Segment.LOCK_SCL_Y;
                                        }
                                        if ((counter & 4) != 0) {
                                            node.lockFlags |= Segment.LOCK_SCL_Z;
                                        }
                                    } else {
                                        tagRecognized = false;
                                    }
                                } else {
                                    tagRecognized = false;
                                }
                            } else if (tagName.equals("TYPE")) {
                                // An unknown type string leaves node.type unchanged.
                                String nodeType = readString();
                                if (nodeType.equals("DUMMY")) {
                                    node.type = Segment.DUMMY;
                                } else if (nodeType.equals("CAMERA")) {
                                    node.type = Segment.CAMERA;
                                } else if (nodeType.equals("OBJECT")) {
                                    node.type = Segment.OBJECT;
                                } else if (nodeType.equals("LIGHT")) {
                                    node.type = Segment.LIGHT;
                                } else if (nodeType.equals("TARGET")) {
                                    node.type = Segment.TARGET;
                                }
                                if (node.type == Segment.CAMERA) {
                                    // The last CAMERA-type node read becomes the camera, unless a
                                    // CURRENT.CAMERA index overrides it in init.
                                    cameraNode = node;
                                }
                                if (node.type == Segment.LIGHT && lightIndices != null) {
                                    // More LIGHT nodes than INFO.LIGHT declared fails the load;
                                    // with no LIGHT list, light nodes are not recorded.
                                    if (counter3 >= lightCount) {
                                        throw new IndexOutOfBoundsException();
                                    }
                                    lightIndices[counter3] = counter2;
                                    counter3++;
                                }
                            } else if (tagName.equals("TARGET")) {
                                node.targetIndex = indexOfName(readString(), nodeNames);
                            } else if (tagName.equals("PARENT")) {
                                // Three names follow: parent, next sibling and first child; an
                                // empty or unknown name gives -1, which ends that chain in the
                                // tree walks.
                                node.parentIndex = indexOfName(readString(), nodeNames);
                                node.nextIndex = indexOfName(readString(), nodeNames);
                                node.childIndex = indexOfName(readString(), nodeNames);
                            } else if (tagName.equals("LMAT")) {
                                // Twelve floats fill the first three rows of the base transform;
                                // the fourth row is not read.
                                node.baseTransform.m00 = readFloat();
                                node.baseTransform.m01 = readFloat();
                                node.baseTransform.m02 = readFloat();
                                node.baseTransform.m03 = readFloat();
                                node.baseTransform.m10 = readFloat();
                                node.baseTransform.m11 = readFloat();
                                node.baseTransform.m12 = readFloat();
                                node.baseTransform.m13 = readFloat();
                                node.baseTransform.m20 = readFloat();
                                node.baseTransform.m21 = readFloat();
                                node.baseTransform.m22 = readFloat();
                                node.baseTransform.m23 = readFloat();
                            } else if (tagName.equals("POS")) {
                                // Nine floats: position, then rotation angles, then scale.
                                node.modelPosition.x = readFloat();
                                node.modelPosition.y = readFloat();
                                node.modelPosition.z = readFloat();
                                node.modelAngles.x = readFloat();
                                node.modelAngles.y = readFloat();
                                node.modelAngles.z = readFloat();
                                node.modelScale.x = readFloat();
                                node.modelScale.y = readFloat();
                                node.modelScale.z = readFloat();
                            } else if (tagName.equals("TROT")) {
                                // Track tags need INFO.TRACK read first; readTrack returns null
                                // for an empty track, replacing any curve already there.
                                node.rotationCurve = readTrack(node.rotationCurve, trackCount);
                            } else if (tagName.equals("TMOV")) {
                                node.positionCurve = readTrack(node.positionCurve, trackCount);
                            } else if (tagName.equals("TSCL")) {
                                node.scaleCurve = readTrack(node.scaleCurve, trackCount);
                            } else if (tagName.equals("THIDE")) {
                                node.hide = readHide(node.hide, trackCount);
                            } else if (tagName.equals("HIDE")) {
                                // The string payload is read and dropped; only the flag matters.
                                node.hiddenFlag = true;
                                readString();
                            } else if (tagName.equals("PIVOT")) {
                                node.modelCentroid.x = readFloat();
                                node.modelCentroid.y = readFloat();
                                node.modelCentroid.z = readFloat();
                            } else if (tagName.equals("VERT")) {
                                // Each vertex takes 12 bytes, three floats; texture coordinates
                                // are cleared, so UV or SUV tags must come after the vertices.
                                node.vertexCount = readCount(12, size);
                                node.vertices = new Vector3[node.vertexCount];
                                node.texU = node.texV = null;
                                for (counter = 0; counter < node.vertexCount; counter++) {
                                    node.vertices[counter] = new Vector3(readFloat(), readFloat(), readFloat());
                                }
                            } else if (tagName.equals("SVERT")) {
                                node.vertexCount = readCount(6, size);
                                node.vertices = new Vector3[node.vertexCount];
                                node.texU = node.texV = null;
                                // Packed vertices are three signed shorts times one float scale:
                                // with scale 0.01 a short of 250 gives 2.5.
                                float scaleF = readFloat();
                                for (counter = 0; counter < node.vertexCount; counter++) {
                                    node.vertices[counter] = new Vector3(scaleF * readShort(), scaleF *
                                            readShort(), scaleF * readShort());
                                }
                            } else if (tagName.equals("FACE")) {
                                // Each face is 8 bytes: material index byte, group byte and three
                                // short vertex indices.
                                node.faceCount = readCount(8, size);
                                node.faces = new Face[node.faceCount];
                                for (counter = 0; counter < node.faceCount; counter++) {
                                    node.faces[counter] = new Face();
                                    node.faces[counter].index = readByte();
                                    node.faces[counter].group = readByte();
                                    node.faces[counter].v0 = readShort();
                                    node.faces[counter].v1 = readShort();
                                    node.faces[counter].v2 = readShort();
                                }
                            } else if (tagName.equals("FLINK")) {
                                // One material byte applies to every face, and each face gets
                                // group 7.
                                node.faceCount = readCount(3, size);
                                node.faces = new Face[node.faceCount];
                                int faceMaterial = readByte();
                                for (counter = 0; counter < node.faceCount; counter++) {
                                    node.faces[counter] = new Face();
                                    node.faces[counter].index = faceMaterial;
                                    node.faces[counter].group = 7;
                                    // small meshes store vertex indices as single bytes
                                    if (node.faceCount < 256) {
                                        node.faces[counter].v0 = readByte();
                                        node.faces[counter].v1 = readByte();
                                        node.faces[counter].v2 = readByte();
                                    } else {
                                        node.faces[counter].v0 = readShort();
                                        node.faces[counter].v1 = readShort();
                                        node.faces[counter].v2 = readShort();
                                    }
                                }
                            } else if (tagName.equals("UV")) {
                                // Eight bytes per UV pair; SUV below packs each pair as two shorts
                                // times one float scale.
                                counter2 = readCount(8, size);
                                node.texU = new float[counter2];
                                node.texV = new float[counter2];
                                counter = 0;
                                while (counter < counter2) {
                                    node.texU[counter] = readFloat();
                                    node.texV[counter] = readFloat();
                                    counter++;
                                }
                            } else if (tagName.equals("SUV")) {
                                counter2 = readCount(4, size);
                                node.texU = new float[counter2];
                                node.texV = new float[counter2];
                                float scaleF = readFloat();
                                counter = 0;
                                while (counter < counter2) {
                                    node.texU[counter] = scaleF * readShort();
                                    node.texV[counter] = scaleF * readShort();
                                    counter++;
                                }
                            } else if (tagName.equals("NORMAL")) {
                                counter2 = readCount(1, size);
                                node.faceGroups = new byte[counter2];
                                counter = 0;
                                while (counter < counter2) {
                                    node.faceGroups[counter] = (byte) readByte();
                                    counter++;
                                }
                            } else if (tagName.equals("SMOOTH")) {
                                node.defaultGroup = readByte();
                            } else if (tagName.equals("RANGE")) {
                                node.offsetX = readFloat();
                                node.offsetY = readFloat();
                            } else if (tagName.equals("MULT")) {
                                node.weight = readFloat();
                            } else if (tagName.equals("FOV")) {
                                // Sets both the starting and the current field of view.
                                node.baseFov = node.fov = readFloat();
                            } else {
                                tagRecognized = false;
                            }
                        } else {
                            tagRecognized = false;
                        }
                        // Unrecognized tags are skipped by their size; a shorter skip means the
                        // stream ended early and the load fails.
                        if (!tagRecognized) {
                            System.out.println("unknown tag " + tagName);
                            if (input.skip(size) < size) {
                                throw new Exception("Wrong data file");
                            }
                        }
                    }
                }
            } catch (EOFException eof) {
            } catch (Exception e) {
                System.err.println(e.getMessage());
                return false;
            }
        }
        if (input != null) {
            input.close();
        }


        // A failed init returns false with the tables as parsed.
        if (!init()) {
            return false;
        }

        input = null;
        System.gc();
        return true;
    }

    /**
     * Payload is a short point count and then, per point, a short key and three floats passed to
     * put. A count of 0 returns null, which the caller stores in place of the existing curve; a
     * new curve is sized by trackCount.
     */
    PathInterpolator readTrack(PathInterpolator curve, int trackCount) throws IOException {
        if (trackCount == 0) {
            throw new IndexOutOfBoundsException();
        }
        int pointCount = readShort();
        if (pointCount == 0) {
            return null;
        }
        if (curve == null) {
            curve = new PathInterpolator(trackCount);
        }
        int i = 0;
        while (i < pointCount) {
            curve.put(readShort(), new Vector3(readFloat(), readFloat(), readFloat()));
            i++;
        }
        return curve;
    }

    /**
     * Runs once until updated is cleared again; the loop includes index materialCount so the
     * Default slot is updated, and null slots are skipped.
     */
    void update() {
        if (updated) {
            return;
        }
        updated = true;
        int i = 0;
        while (i <= materialCount) {
            if (materials[i] != null) {
                materials[i].update();
            }
            i++;
        }
    }

    /**
     * First exact match wins; a null array, or a name that matches nothing, gives -1.
     */
    int indexOfName(String name, String[] names) {
        if (names == null) {
            return -1;
        }
        int i = 0;
        while (i < names.length) {
            if (names[i].equals(name)) return i;
            i++;
        }
        return -1;
    }
	
    void clearCache() {}

    /**
     * A null node falls back to selectNodeByName with the empty string, which tries "ALL", then
     * "World", then the first DUMMY node.
     */
    boolean selectNode(Segment node) {
        if (node == null) {
            return selectNodeByName("");
        }
        selectNode = node;
        updateSelectionFade();
        return true;
    }

    /**
     * Lays out only when needsLayout is false, then clears it; so every call lays out unless
     * prepareNodes has run since the last render. Nodes are drawn in list order, blending is
     * applied, and the pick target is read afterwards. Edges are drawn for a picked link node, or
     * for any picked node in PICK mode while not dragging, but once any node has a callback only
     * for nodes that have one.
     */
    void renderScene() {
        if (!needsLayout) {
            layoutScene();
        }
        needsLayout = false;
        renderer.setPickPoint(viewer.clampedMousePos());
        listPos = 0;
        while (listPos < listSize) {
            nodes[list[listPos]].draw();
            listPos++;
        }
        renderer.applyBlendList(renderer.boundsRect);
        pickedNode = renderer.getPickTarget();
        if (pickedNode == null) {
            return;
        }
        if (pickedNode.name.startsWith("$$$link") || ((renderer.modeFlags & Renderer.PICK) != 0 && !viewer.dragging)) {
            if (linkedCount == 0 || pickedNode.callback != null) {
                pickedNode.drawEdges();
            }
        }
    }

    /**
     * Resolves a dotted tag into tagParts, starting at tagDepth so a relative tag continues the
     * enclosing path. A size-0 tag raises tagDepth to one past its last part, and a tag made of
     * one "." steps back a level: with tagDepth 2, "." leaves tagDepth and last at 1.
     */
    void splitTag(String tag, boolean isLeaf) {
        if (viewer.debugLevel > 1) {
            viewer.logMessage("tag=" + tag);
        }
        int ofs = 0, start = 0, tagLength = tag.length();
        last = tagDepth;
        int i = last;
        while (i < 10) {
            start = ofs;
            ofs = tag.indexOf(".", start);
            if (start != ofs) {
                if (ofs < 0) {
                    tagParts[i] = tag.substring(start);
                    last = i;
                    if (!isLeaf) {
                        tagDepth = last + 1;
                    }
                    return;
                }
                tagParts[i] = tag.substring(start, ofs);
                ofs++;
            } else {
                // an empty part steps one level back up
                if (tagDepth > 0) tagDepth = --last;
                ofs++;
                if (ofs == tagLength) return;
            }
            i++;
        }
    }

    /**
     * Walks the sibling chain from node i, recursing into children with the parent's accumulated
     * transform. Hidden, camera and HIDDEN-flagged nodes are skipped together with their whole
     * subtree. A node's transform is the incoming matrix times its base and model transforms;
     * nodes with faces are appended to list after their children, so children are drawn first.
     */
    void collectVisible(int i, Matrix transform) {
        depth++;
        while (i >= 0) {
            Segment node = nodes[i];
            if (!node.hiddenFlag) {
                if (node.type != Segment.CAMERA) {
                    if ((node.flags & Segment.HIDDEN) <= 0) {
                        if (node.faceCount == 0) {
                            // For a node without faces, the translation is set to the centroid
                            // minus the centroid's image under the current model transform, so its
                            // children rotate and scale about modelCentroid.
                            node.modelTransform.setTranslation(new Vector3(node.modelCentroid).subtract(node.modelTransform.transform(node.modelCentroid)));
                        }
                        node.transform.set(transform);
                        node.transform.multiply(node.baseTransform);
                        node.transform.multiply(node.modelTransform);
                        if (node.childIndex >= 0) {
                            collectVisible(node.childIndex, node.transform);
                        }
                        if (node.faceCount > 0) {
                            // Children have already received the full transform; only then is the
                            // mesh node's translation moved to its transformed centroid.
                            node.transform.setTranslation(node.transform.transform(node.modelCentroid));
                            list[listSize++] = i;
                        }
                    }
                }
            }
            i = nodes[i].nextIndex;
        }
        depth--;
    }

    /**
     * null picks the first DUMMY node; any other name picks the first node whose name contains it,
     * so "Arm" selects "LeftArm". Returns false when nothing matched.
     */
    boolean selectNodeByName(String name) {
        if (name == null) {
            int i = 0;
            while (i < nodeCount) {
                if (nodes[i].type == Segment.DUMMY) {
                    selectNode = nodes[i];
                    return true;
                }
                i++;
            }
            return false;
        }
        // selectNode(null) passes the literal "", which reaches this chain of "ALL", "World" and
        // then the first DUMMY node.
        if (name == "") {
            if (!selectNodeByName("ALL")) {
	        if (!selectNodeByName("World")) {
		   if (!selectNodeByName(null)) {
                       return false;
                    }
               }
            }
            return true;
        }
        int i = 0;
        while (i < nodeCount) {
            if (nodes[i].name.indexOf(name) >= 0) {
                selectNode = nodes[i];
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Finishes a load: returns false without a camera or any node, with no camera node found, or
     * when any face indexes outside its node's vertices. It numbers the nodes, applies panorama
     * modes, checks registryKey, chooses camera and selection, creates the Default material,
     * updates every material and initializes every node while driving the progress bar.
     */
    boolean init() {
        int i = 0;
        updated = true;
        viewer.updateStatus("Initialization ...");
        if (cameraCount == 0) {
            return false;
        }
        if (nodeCount == 0) {
            return false;
        }
        boolean isPanorama = false;
        i = 0;
        while (i < nodeCount) {
            nodes[i].index = i;
            // A node named "panorama" switches the renderer to a fixed mode set and later fills
            // the pan ranges from nodes[1].
            if (nodeNames[i].equals("panorama")) isPanorama = true;
            i++;
        }
        setMode(Renderer.PANORAMA, isPanorama ? 1 : 0);
        if (isPanorama) {
            setMode(Renderer.GRND, 0);
            setMode(Renderer.FILT, 0);
            setMode(Renderer.DUBL, 0);
            setMode(Renderer.ZBUF, 0);
            setMode(Renderer.CORR, 1);
            setMode(Renderer.MAGN, 1);
        }
        // All names are appended in a fixed order before computeCode; a result that differs from
        // the title, or an empty key, turns both info flags off.
        if (registryKey.length() != 0) {
            int sum = 0;
            int i1 = 0;
            while (i1 < materialCount) {
                registryKey += materialNames[i1];
                i1++;
            }
            i1 = 0;
            while (i1 < lightCount) {
                registryKey += lightNames[i1];
                i1++;
            }
            i1 = 0;
            while (i1 < nodeCount) {
                registryKey += nodeNames[i1];
                i1++;
            }
            registryKey = viewer.computeCode(registryKey);
            if (registryKey.compareTo(viewer.titleParam) != 0) {
                viewer.infoShown = viewer.infoPanelShown = false;
            }
        } else {
            viewer.infoPanelShown = viewer.infoShown = false;
        }
        // CURRENT tags override the camera and selection chosen during parsing.
        if (cameraIndex >= 0) {
            cameraNode = nodes[cameraIndex];
        }
        if (nodeIndex >= 0) {
            selectNode = nodes[nodeIndex];
        }
        totalFaces = drawCount = 0;
        if (cameraNode == null) {
            i = 0;
            while (i < nodeCount) {
                if (nodes[i].type == Segment.CAMERA) {
                    cameraNode = nodes[i];
                    break;
                }
                i++;
            }
        }
        if (cameraNode == null) {
            return false;
        }
        if (selectNode == null) {
            // When the fallback chain finds nothing, node 0 is selected, so selectNode is never
            // null below.
            if (!selectNode(null)) {
                selectNode(nodes[0]);
            }
        }
        updateSelectionFade();
        viewer.logMessage("Camera :  " + cameraNode.name);
        viewer.logMessage("Select :  " + selectNode.name);
        list = new int[nodeCount];
        if (materialCount == 0 || materials == null) {
            materials = new TextureMaker[1];
            materialCount = 0;
        }
        // The Default material goes in the spare last slot, or in a new one-slot array when no
        // materials were loaded.
        materials[materialCount] = new TextureMaker("Default", this);
        i = 0;
        int diff = 0;
        while (i <= materialCount) {
            if (materials[i] != null) {
                TextureMaker mat = materials[i];
                // Empty image paths become null so that only textured materials are counted in
                // diff.
                if (mat.imagePath == null || mat.imagePath.length() <= 0) mat.imagePath = null;
                else diff++;
            }
            i++;
        }
        // split the remaining progress bar among the textured materials
        float scale = viewer.progressTo;
        float range = (1 - scale) / diff;
        i = 0;
        while (i <= materialCount) {
            if (materials[i] != null) {
                TextureMaker mat = materials[i];
                if (mat.imagePath != null) {
                    viewer.setProgressRange(scale, scale + range);
                    scale += range;
                }
                mat.update();
            }
            i++;
        }
        System.gc();
        viewer.setProgressRange(scale, 1);
        i = 0;
        while (i < nodeCount) {
            // Node progress runs from 1/nodeCount up to 1 inside the last progress range.
            viewer.setProgress((float) (i + 1) / nodeCount);
            Segment node = nodes[i];
            if (!facesInRange(node)) {
                return false;
            }
            node.init();
            totalFaces += node.faceCount;
            i++;
        }
        if (isPanorama) {
            computePanAngles();
        }
        viewer.setProgressRange(0, 0);
        return true;
    }

    // element count of a tag, limited by the tag's own data size
    private int readCount(int elementSize, int size) throws IOException {
        int count = readInt();
        if (count < 0 || (long) count * elementSize > size) {
            throw new IOException("Wrong data file");
        }
        return count;
    }

    /**
     * False when any face is missing or has a vertex index outside 0 to vertexCount - 1, including
     * faces with no faces array.
     */
    private boolean facesInRange(Segment node) {
        for (int f = 0; f < node.faceCount; f++) {
            Face face = node.faces == null ? null : node.faces[f];
            if (face == null
                    || face.v0 < 0 || face.v0 >= node.vertexCount
                    || face.v1 < 0 || face.v1 >= node.vertexCount
                    || face.v2 < 0 || face.v2 >= node.vertexCount) {
                return false;
            }
        }
        return true;
    }

    // little-endian 32-bit value
    int readInt() throws IOException {
        int chk1 = input.read();
        int chk2 = input.read();
        int chk3 = input.read();
        int chk4 = input.read();
        if ((chk1 | chk2 | chk3 | chk4) < 0) {
            throw new EOFException();
        }
        return (chk4 << 24) + (chk3 << 16) + (chk2 << 8) + chk1;
    }

    /**
     * One length byte (0 to 255) and then that many bytes; the String(byte[], int) constructor
     * makes each byte one char with a zero high byte.
     */
    String readString() throws IOException {
        int count = readByte();
        if (count == 0) {
            return "";
        }
        byte[] bytes = new byte[count];
        int i = 0;
        while (i < count) {
            int b = input.read();
            if (b < 0) {
                throw new IOException();
            }
            bytes[i] = (byte) b;
            i++;
        }
        String str = new String(bytes, 0);
        return str;
    }

    /**
     * Any read failure, including end of stream, yields "", and the size read that follows then
     * ends the loop.
     */
    String readTag() throws IOException {
        try {
            return readString();
        } catch (IOException ex) {
        }
        return "";
    }

    /**
     * Returns the nearest DUMMY node among node and its ancestors, or node itself when none of
     * them is a DUMMY.
     */
    Segment findRootDummy(Segment node) {
        int i = node.index;
        while (i >= 0) {
            if (nodes[i].type == Segment.DUMMY) {
                return nodes[i];
            }
            i = nodes[i].parentIndex;
        }
        return node;
    }
}
