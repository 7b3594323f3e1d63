// Stand-in for ML Kit's face mesh detection, which no registry here serves: only the members the
// app calls. A mesh holds the points and triangles that a run supplies (FaceMeshDetection.supply).
package com.google.mlkit.vision.facemesh

import com.google.mlkit.vision.common.PointF3D
import com.google.mlkit.vision.common.Triangle

class FaceMesh(val allPoints: List<FaceMeshPoint>, val allTriangles: List<Triangle<FaceMeshPoint>>)

class FaceMeshPoint(val position: PointF3D)
