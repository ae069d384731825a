/*
 * Builds a deterministic layout for a square battle map centred on origin, in local coordinates
 * that contains and toWorld convert to and from world space. The constructor passes itself to the
 * fill of the plan that matches def, bins the resulting roads, rivers and ravines into grid
 * indices, derives bridges where roads run over water, and then builds a RouteGraph. Most building
 * helpers go through tryPlace, which rejects footprints near the edge, roads, water, ravines,
 * sites and earlier buildings, so the order of calls decides which candidate gets a contested
 * spot. Randomness comes only from hash01, keyed by seed and per-call salts, so the same inputs
 * give the same map.
 */
package com.c137.mtccraft.game.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MapLayout {
   public enum SiteKind { BASE, VILLAGE, HILL, TOWN }
   public enum RoadKind { ROAD, TRACK, STREET, RAIL }
   public enum BuildingType {
      HOUSE, BIG_HOUSE, CHURCH, WINDMILL, WATCHTOWER, FARMHOUSE, BARN, FUEL_STATION, HQ,
      SANDBAGS, HUT, RUIN, BUNKER, WRECK, WIRE, SMOKESTACK
   }

   /**
    * Width of the outer band kept free of buildings. tryPlace keeps a footprint within half - RIM
    * - 6 of the centre; for half 500 that limit is 462.
    */
   public static final int RIM = 32;
   public static final int BASE_HALF = 22;
   /**
    * Serves as an extra edge margin in tryPlace, truncated to 6, and as the sampling spacing in
    * waterBetween.
    */
   public static final double BANK = 6.0;

   public record Site(String key, SiteKind kind, double x, double z, double flat, double blend, boolean ruined) {}
   public record Hill(double x, double z, double radius, double height) {}
   public record Forest(double x, double z, double radius, float density, boolean conifer) {}
   public record Road(List<Vec3> points, double width, RoadKind kind) {
      public boolean track() { return kind == RoadKind.TRACK; }
   }
   public record River(List<Vec3> points, double halfWidth) {}
   public record Ravine(List<Vec3> points, double halfWidth, double depth) {}
   public record Trench(List<Vec3> points) {}
   /** dx,dz is the unit road direction across the deck */
   public record Bridge(double cx, double cz, double dx, double dz, double halfLen, int halfWidth, RoadKind kind) {}
   public record Building(BuildingType type, int x, int z, int length, int width, boolean alongX, int front) {
      /**
       * Treats the query as a square of half-size half against this footprint grown by margin on
       * every side. Example: a building 11 long and 8 wide, alongX, with margin 3 gives hx 8 and
       * hz 7, so a query with half 4 overlaps when |dx| <= 12 and |dz| <= 11.
       */
      boolean overlaps(int ox, int oz, int half, int margin) {
         int hx = (alongX ? length : width) / 2 + margin;
         int hz = (alongX ? width : length) / 2 + margin;
         return Math.abs(ox - x) <= hx + half && Math.abs(oz - z) <= hz + half;
      }
   }

   public final MapDef def;
   public final int half;
   public final BlockPos origin;
   public final long seed;
   public final List<Site> sites = new ArrayList<>();
   public final List<Hill> hills = new ArrayList<>();
   public final List<Forest> forests = new ArrayList<>();
   public final List<Road> roads = new ArrayList<>();
   public final List<River> rivers = new ArrayList<>();
   public final List<Ravine> ravines = new ArrayList<>();
   public final List<Trench> trenches = new ArrayList<>();
   public final List<Bridge> bridges = new ArrayList<>();
   public final List<Building> buildings = new ArrayList<>();
   /**
    * Holds the subset of sites created with flag true; damage peaks around these.
    */
   public final List<Site> flags = new ArrayList<>();
   /**
    * Assigned by bases, and stays null until that runs.
    */
   public Site redBase;
   public Site blueBase;
   public final RouteGraph graph;

   public MapLayout(MapDef def, BlockPos origin, long seed) {
      this.def = def;
      this.half = def.half;
      this.origin = origin.m_7949_();
      this.seed = seed;
      switch (def) {
         case NORMANDY -> NormandyPlan.fill(this);
         case EASTERN -> EasternPlan.fill(this);
         default -> { }
      }
      // Must follow the plan, since index snapshots the current road, river and ravine lists.
      // Before it runs the nets are null, so distance queries return 1e6 and nearestRoad returns
      // null.
      index();
      // findBridges samples waterDistance, so the river index has to exist first.
      findBridges();
      // Built last, once the bridges list is complete.
      this.graph = new RouteGraph(this);
   }

   Site site(String key, SiteKind kind, double x, double z, double flat, double blend, boolean flag, boolean ruined) {
      Site s = new Site(key, kind, x, z, flat, blend, ruined);
      sites.add(s);
      if (flag) flags.add(s);
      return s;
   }

   void bases(double redX, double redZ, double blueX, double blueZ) {
      // The two bases use the same flat and blend radii and are not added to flags.
      redBase = new Site("hq_red", SiteKind.BASE, redX, redZ, 24, 14, false);
      blueBase = new Site("hq_blue", SiteKind.BASE, blueX, blueZ, 24, 14, false);
      sites.add(redBase);
      sites.add(blueBase);
      // the HQs are added directly, without the tryPlace checks
      buildings.add(new Building(BuildingType.HQ, (int)redX, (int)redZ, 44, 44, true, 1));
      // The two HQs get opposite fronts, +1 for red and -1 for blue.
      buildings.add(new Building(BuildingType.HQ, (int)blueX, (int)blueZ, 44, 44, true, -1));
   }

   void hill(double x, double z, double r, double h) { hills.add(new Hill(x, z, r, h)); }

   void forest(double x, double z, double r, float density, boolean conifer) {
      forests.add(new Forest(x, z, r, density, conifer));
   }

   void road(RoadKind kind, double width, double wobble, double... xz) {
      // Each salt depends on how many roads came before, so adding or reordering roads changes the
      // shape of every later road.
      roads.add(new Road(curvy(seed + roads.size() * 31L, wobble, 22, pts(xz)), width, kind));
   }

   void river(double halfWidth, double wobble, double... xz) {
      rivers.add(new River(curvy(seed + 7000 + rivers.size() * 17L, wobble, 30, pts(xz)), halfWidth));
   }

   void ravine(double halfWidth, double depth, double wobble, double... xz) {
      ravines.add(new Ravine(curvy(seed + 9000 + ravines.size() * 13L, wobble, 26, pts(xz)), halfWidth, depth));
   }

   void trench(double wobble, double... xz) {
      trenches.add(new Trench(curvy(seed + 5000 + trenches.size() * 19L, wobble, 14, pts(xz))));
   }

   /**
    * xz must hold an even number of values as x,z pairs; with an odd count, reading xz[i + 1]
    * throws.
    */
   static List<Vec3> pts(double... xz) {
      List<Vec3> out = new ArrayList<>();
      for (int i = 0; i < xz.length; i += 2) out.add(new Vec3(xz[i], 0, xz[i + 1]));
      return out;
   }

   /** Bend a polyline sideways so the hand-picked waypoints read as natural winding, not straight lines. */
   static List<Vec3> curvy(long salt, double amp, double step, List<Vec3> in) {
      List<Vec3> out = new ArrayList<>();
      // The first waypoint is kept exactly, and an empty input list throws here.
      out.add(in.get(0));
      double along = 0;
      // Three phases derived from salt, so the same salt always yields the same wiggle.
      double p1 = hash01(salt, 1, 0) * 6.28, p2 = hash01(salt, 2, 0) * 6.28, p3 = hash01(salt, 3, 0) * 6.28;
      for (int k = 0; k + 1 < in.size(); k++) {
         Vec3 a = in.get(k), b = in.get(k + 1);
         double len = Math.sqrt(a.m_82557_(b));
         // This is the number of sub-steps per segment. Example: len 50 with step 22 gives n 3, so
         // points are inserted at t 1/3 and 2/3.
         int n = Math.max(1, (int) Math.ceil(len / step));
         // (nx, nz) is the unit normal to segment a→b, and a zero-length segment gets no offset.
         double nx = len == 0 ? 0 : -(b.f_82481_ - a.f_82481_) / len;
         double nz = len == 0 ? 0 : (b.f_82479_ - a.f_82479_) / len;
         for (int i = 1; i < n; i++) {
            double t = (double) i / n, s = along + len * t;
            // The weights sum to 1, so |w| <= 1 and the sideways offset never exceeds amp.
            double w = 0.55 * Math.sin(s / 190 + p1) + 0.30 * Math.sin(s / 83 + p2) + 0.15 * Math.sin(s / 37 + p3);
            double off = amp * w * Math.sin(Math.PI * t); // zero at the waypoints
            Vec3 p = a.m_165921_(b, t);
            out.add(new Vec3(p.f_82479_ + nx * off, 0, p.f_82481_ + nz * off));
         }
         out.add(b);
         // Arc length carries across segments so the sine wave stays continuous through each
         // waypoint.
         along += len;
      }
      return out;
   }

   /** tryPlace but oriented to the nearest road. */
   boolean placeFacingRoad(BuildingType type, int x, int z, int length, int width) {
      boolean alongX = facingRoadAlongX(x, z);
      // With no road nearby, the building lies along X and faces +1.
      return tryPlace(type, x, z, length, width, alongX, frontTowardRoad(x, z, alongX));
   }

   boolean tryPlace(BuildingType type, int x, int z, int length, int width, boolean alongX, int front) {
      int hx = (alongX ? length : width) / 2;
      int hz = (alongX ? width : length) / 2;
      // Rejects any footprint whose half-extent reaches past half - RIM - BANK on either axis.
      if (Math.abs(x) + hx > half - RIM - (int) BANK || Math.abs(z) + hz > half - RIM - (int) BANK) return false;
      // Keep the footprint clear of roads, rivers and ravines. Light furniture (wire/sandbags)
      // may sit closer to a road.
      boolean light = type == BuildingType.WIRE || type == BuildingType.SANDBAGS;
      // Samples a grid with spacing 2 covering the footprint plus a 2-block border. For hx 4 the
      // dx values are -6 to 6, seven columns.
      for (int dx = -hx - 2; dx <= hx + 2; dx += 2)
         for (int dz = -hz - 2; dz <= hz + 2; dz += 2) {
            int px = x + dx, pz = z + dz;
            // Distances are measured from the edge of each line, so a road must sit 5 blocks clear
            // (2 for wire and sandbags), a river 10 and a ravine 3.
            if (roadDistance(px, pz) < (light ? 2 : 5)) return false;
            if (waterDistance(px, pz) < 10) return false;
            if (ravineDistance(px, pz) < 3) return false;
         }
      for (Site s : sites) {
         if (s.kind == SiteKind.BASE) {
            // Base clearance is a box 26 plus the half-extent on each axis, and it applies to
            // every type, including wire and sandbags.
            if (Math.abs(x - s.x) < 26 + hx && Math.abs(z - s.z) < 26 + hz) return false;
            continue;
         }
         if (!light && type != BuildingType.WRECK) {
            // keep clear of the other sites: 13 around hills, 12 around the rest
            double r = s.kind == SiteKind.HILL ? 13 : 12;
            // Example: a 9×7 house has max(hx, hz) 4, so its centre must be at least 17 from a
            // hill centre and 16 from any other non-base site.
            if (Math.hypot(x - s.x, z - s.z) < r + Math.max(hx, hz)) return false;
         }
      }
      for (Building o : buildings)
         if (o.type != BuildingType.SANDBAGS && o.type != BuildingType.WIRE
            && o.overlaps(x, z, Math.max(hx, hz), 3)) return false;
      buildings.add(new Building(type, x, z, length, width, alongX, front));
      return true;
   }

   void village(double cx, double cz, double inner, double outer, int count, boolean huts, boolean ruined, long salt) {
      int placed = 0;
      // Stops after count successes or count*30 attempts, so count 4 allows 120 tries and can
      // place fewer than requested.
      for (int i = 0; i < count * 30 && placed < count; i++) {
         double ang = hash01(salt, i, 1) * Math.PI * 2;
         // The angle, radius and type roll read separate hash channels 1, 2 and 3 of the same
         // index i.
         double r = inner + hash01(salt, i, 2) * (outer - inner);
         int x = (int) Math.round(cx + Math.cos(ang) * r), z = (int) Math.round(cz + Math.sin(ang) * r);
         double roll = hash01(salt, i, 3);
         BuildingType type;
         int len, wid;
         if (huts) {
            type = ruined && roll < 0.5 ? BuildingType.RUIN : BuildingType.HUT;
            len = 9; wid = 7;
         } else if (ruined && roll < 0.45) {
            type = BuildingType.RUIN; len = 11; wid = 8;
         } else {
            boolean big = roll < 0.30;
            type = big ? BuildingType.BIG_HOUSE : BuildingType.HOUSE;
            len = big ? 11 : 9; wid = big ? 8 : 7;
         }
         // Only placements that pass tryPlace count toward count.
         if (placeFacingRoad(type, x, z, len, wid)) placed++;
      }
   }

   void farm(int x, int z) {
      boolean alongX = facingRoadAlongX(x, z);
      if (tryPlace(BuildingType.FARMHOUSE, x, z, 11, 8, alongX, frontTowardRoad(x, z, alongX))) {
         // The barn goes 17 blocks across the farmhouse's axis, trying the + side first and then
         // the - side, and only if the farmhouse was placed.
         int bx = alongX ? x : x + 17, bz = alongX ? z + 17 : z;
         if (!tryPlace(BuildingType.BARN, bx, bz, 13, 9, alongX, 1))
            tryPlace(BuildingType.BARN, alongX ? x : x - 17, alongX ? z - 17 : z, 13, 9, alongX, 1);
      }
   }

   void sandbags(double cx, double cz, double radius, int count) {
      for (int i = 0; i < count; i++) {
         // Spots are spread evenly around the ring, rotated by 0.3 rad, and count 0 places
         // nothing.
         double ang = Math.PI * 2 * i / count + 0.3;
         int x = (int) Math.round(cx + Math.cos(ang) * radius), z = (int) Math.round(cz + Math.sin(ang) * radius);
         // Sandbags skip tryPlace, so this road check is their only test.
         if (roadDistance(x, z) < 3) continue; // skip spots on or next to a road
         // A spot mostly north or south of the centre lies along X, tangent to the ring.
         buildings.add(new Building(BuildingType.SANDBAGS, x, z, 5, 1, Math.abs(Math.sin(ang)) > 0.7, 1));
      }
   }

   /** The shared defensive-line fixture: trench along the waypoints with bunkers every bunkerEvery
    * blocks and wire rolls in the gaps. facingSign says which way the bunker faces (+1 toward +X);
    * the wire goes on that side. */
   void defensiveLine(int facingSign, int bunkerEvery, double wobble, double... xz) {
      trench(wobble, xz);
      // Reads back the curved points of the trench just added, so samples follow the wobbled line
      // rather than the raw waypoints.
      List<Vec3> line = trenches.get(trenches.size() - 1).points();
      double along = 0;
      int n = 0;
      for (int i = 0; i + 1 < line.size(); i++) {
         Vec3 a = line.get(i), b = line.get(i + 1);
         double len = Math.sqrt(a.m_82557_(b));
         // Samples every 12 blocks from the start of each segment, and a zero-length segment
         // yields no sample.
         for (double s = 0; s < len; s += 12) {
            Vec3 p = a.m_165921_(b, s / len);
            int x = (int) Math.round(p.f_82479_), z = (int) Math.round(p.f_82481_);
            along += 12;
            // Each sample adds 12, so bunkerEvery 48 puts a bunker on every fourth sample and then
            // resets.
            if (along >= bunkerEvery) {
               along = 0;
               tryPlace(BuildingType.BUNKER, x, z, 7, 5, false, facingSign);
            } else if (n++ % 2 == 0) {
               // Wire is shifted 9 blocks along X toward facingSign whatever the trench's
               // direction.
               tryPlace(BuildingType.WIRE, x + facingSign * 9, z, 11, 1, false, 1);
            }
         }
      }
   }

   void wrecks(double cx, double cz, double radius, int count, long salt) {
      int placed = 0;
      for (int i = 0; i < count * 12 && placed < count; i++) {
         // The square root of the roll spreads wrecks evenly over the disc's area instead of
         // bunching them at the centre.
         double ang = hash01(salt, i, 1) * Math.PI * 2, r = radius * Math.sqrt(hash01(salt, i, 2));
         int x = (int) Math.round(cx + Math.cos(ang) * r), z = (int) Math.round(cz + Math.sin(ang) * r);
         // WRECK skips the site-clearance test in tryPlace, so wrecks can sit near non-base sites.
         if (tryPlace(BuildingType.WRECK, x, z, 9, 5, hash01(salt, i, 3) < 0.5, 1)) placed++;
      }
   }

   /** Buildings face the nearest road; alongX is true when that road runs mostly along X. */
   private boolean facingRoadAlongX(int x, int z) {
      Vec3 d = roadDirection(x, z);
      // The direction is the raw segment vector, and only its component sizes are compared; a tie
      // counts as along X.
      return Math.abs(d.f_82479_) >= Math.abs(d.f_82481_);
   }

   /** +1 if the nearest road point lies on the positive side across the building's axis, else -1. */
   private int frontTowardRoad(int x, int z, boolean alongX) {
      Vec3 near = nearestRoadPoint(x, z);
      double across = alongX ? near.f_82481_ - z : near.f_82479_ - x;
      // A zero offset, including the no-road fallback, yields +1.
      return across >= 0 ? 1 : -1;
   }

   /**
    * Spatial index over a set of polylines: segments binned into grid cells, so a
    * distance query looks only at the handful of segments near it instead of the
    * whole map.
    */
   private static final class Net {
      final List<double[]> segs = new ArrayList<>(); // {ax, az, bx, bz, halfWidth}
      /**
       * Maps a packed cell key to the ids of the segments whose reach-expanded bounding box
       * touches that cell.
       */
      final Map<Long, List<Integer>> cells = new HashMap<>();
      /**
       * Any point within reach of a segment falls inside the segment's expanded box, so its cell
       * lists that segment.
       */
      final double reach;

      Net(double reach) { this.reach = reach; }

      void add(List<Vec3> pts, double halfWidth) {
         for (int i = 0; i + 1 < pts.size(); i++) {
            Vec3 a = pts.get(i), b = pts.get(i + 1);
            int id = segs.size();
            segs.add(new double[]{a.f_82479_, a.f_82481_, b.f_82479_, b.f_82481_, halfWidth});
            // Cells are 64 blocks square, and floor division keeps negative coordinates in the
            // right cell.
            int cx0 = Mth.m_14107_((Math.min(a.f_82479_, b.f_82479_) - reach) / 64);
            int cx1 = Mth.m_14107_((Math.max(a.f_82479_, b.f_82479_) + reach) / 64);
            int cz0 = Mth.m_14107_((Math.min(a.f_82481_, b.f_82481_) - reach) / 64);
            int cz1 = Mth.m_14107_((Math.max(a.f_82481_, b.f_82481_) + reach) / 64);
            for (int cx = cx0; cx <= cx1; cx++)
               for (int cz = cz0; cz <= cz1; cz++)
                  cells.computeIfAbsent(key(cx, cz), k0 -> new ArrayList<>()).add(id);
         }
      }

      /**
       * cx goes in the high 32 bits and cz in the low 32, masked so a negative cz does not
       * overwrite the high half.
       */
      static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

      // nearest centreline distance minus halfWidth, or 1e6 if none nearby
      double distance(double x, double z) {
         // Looks only in the query point's own cell. Beyond reach the result may be 1e6 or larger
         // than the true distance.
         List<Integer> list = cells.get(key(Mth.m_14107_(x / 64), Mth.m_14107_(z / 64)));
         if (list == null) return 1e6;
         double best = 1e6;
         for (int id : list) {
            double[] s = segs.get(id);
            best = Math.min(best, segDistance(x, z, s[0], s[1], s[2], s[3]) - s[4]);
         }
         return best;
      }

      // {closestX, closestZ, dirX, dirZ}; dir points a→b
      double[] nearest(double x, double z) {
         List<Integer> list = cells.get(key(Mth.m_14107_(x / 64), Mth.m_14107_(z / 64)));
         if (list == null) return null;
         double best = Double.MAX_VALUE;
         double[] out = null;
         for (int id : list) {
            double[] s = segs.get(id);
            double[] c = closest(x, z, s[0], s[1], s[2], s[3]);
            double d = (c[0] - x) * (c[0] - x) + (c[1] - z) * (c[1] - z);
            // Keeps the segment with the smallest squared distance; the returned direction is b -
            // a, not normalised.
            if (d < best) { best = d; out = new double[]{c[0], c[1], s[2] - s[0], s[3] - s[1]}; }
         }
         return out;
      }
   }

   /** Bin roads/rivers/ravines into their spatial indices. */
   void index() {
      // Reach is 64 for roads, 130 for rivers and 60 for ravines, which bounds how far each
      // distance query stays exact. Each call rebuilds the nets from the current lists.
      roadNet = new Net(64);
      for (Road r : roads) roadNet.add(r.points, r.width / 2.0);
      riverNet = new Net(130);
      for (River r : rivers) riverNet.add(r.points, r.halfWidth);
      ravineNet = new Net(60);
      for (Ravine r : ravines) ravineNet.add(r.points, r.halfWidth);
   }

   private Net roadNet, riverNet, ravineNet;

   /** Approximate distance to the nearest road centreline minus halfWidth (accurate within the query radius). */
   public double roadDistance(double x, double z) {
      // A road's half-width is width / 2, so a negative result means the point is on the road
      // surface.
      return roadNet == null ? 1e6 : roadNet.distance(x, z);
   }

   /** Approximate distance to the nearest river centreline minus halfWidth; negative = on water. */
   public double waterDistance(double x, double z) {
      return riverNet == null ? 1e6 : riverNet.distance(x, z);
   }

   /** Distance to the nearest ravine centreline minus halfWidth; negative = inside the gully. */
   public double ravineDistance(double x, double z) {
      return ravineNet == null ? 1e6 : ravineNet.distance(x, z);
   }

   /** True if a straight line between two points crosses a river. */
   public boolean waterBetween(double ax, double az, double bx, double bz) {
      double len = Math.hypot(bx - ax, bz - az);
      // Example: a 30-block line gives 5 steps and checks 6 points, endpoints included, about 6
      // blocks apart.
      int steps = Math.max(1, (int) (len / BANK)); // sample at bank resolution
      for (int i = 0; i <= steps; i++) {
         double t = (double) i / steps;
         if (waterDistance(ax + (bx - ax) * t, az + (bz - az) * t) < 0) return true;
      }
      return false;
   }

   /** {closestX, closestZ, dirX, dirZ} of the nearest road centreline, or null if none nearby. */
   public double[] nearestRoad(double x, double z) {
      return roadNet == null ? null : roadNet.nearest(x, z);
   }

   private Vec3 nearestRoadPoint(double x, double z) {
      double[] n = nearestRoad(x, z);
      // Falls back to the query point itself when no road is indexed nearby.
      return n == null ? new Vec3(x, 0, z) : new Vec3(n[0], 0, n[1]);
   }

   private Vec3 roadDirection(double x, double z) {
      double[] n = nearestRoad(x, z);
      // Falls back to +X when no road is indexed nearby.
      return n == null ? new Vec3(1, 0, 0) : new Vec3(n[2], 0, n[3]);
   }

   static double segDistance(double x, double z, double ax, double az, double bx, double bz) {
      double[] c = closest(x, z, ax, az, bx, bz);
      return Math.sqrt((c[0] - x) * (c[0] - x) + (c[1] - z) * (c[1] - z));
   }

   static double[] closest(double x, double z, double ax, double az, double bx, double bz) {
      double dx = bx - ax, dz = bz - az, len2 = dx * dx + dz * dz;
      // Projects the point onto the line through a and b, with t bounded to 0 and 1 so the result
      // stays on the segment; a zero-length segment returns a.
      double t = len2 == 0 ? 0 : Mth.m_14008_(((x - ax) * dx + (z - az) * dz) / len2, 0, 1);
      return new double[]{ax + dx * t, az + dz * t};
   }

   static Vec3 closest(double x, double z, Vec3 a, Vec3 b) {
      double[] c = closest(x, z, a.f_82479_, a.f_82481_, b.f_82479_, b.f_82481_);
      return new Vec3(c[0], 0, c[1]);
   }

   /**
    * Walks every road and turns each continuous run near a river (longer than 4 and shorter
    * than 260 blocks) into a bridge spanning it.
    */
   private void findBridges() {
      for (Road road : roads) {
         double total = 0;
         for (int i = 0; i + 1 < road.points.size(); i++) total += Math.sqrt(road.points.get(i).m_82557_(road.points.get(i + 1)));
         Vec3 runStart = null;
         Vec3 runEnd = null;
         double step = 1.5;
         // Walks the road every 1.5 blocks, and s is capped at total so the last sample lands on
         // the road's end.
         for (double s = 0; s <= total + step; s += step) {
            Vec3 p = along(road.points, Math.min(s, total));
            // Counts as wet within 7 blocks of a river's edge, so the bridge extends over the
            // banks.
            boolean wet = waterDistance(p.f_82479_, p.f_82481_) < 7;
            if (wet) { if (runStart == null) runStart = p; runEnd = p; }
            // A run closes at the first dry sample or at the road's end.
            if (!wet || s >= total) {
               if (runStart != null) {
                  double len = Math.sqrt(runStart.m_82557_(runEnd));
                  // The length is measured straight from the first to the last wet sample, and len
                  // > 4 also keeps the divisions below away from zero.
                  if (len > 4 && len < 260) {
                     Vec3 mid = runStart.m_82549_(runEnd).m_82490_(0.5);
                     double dx = (runEnd.f_82479_ - runStart.f_82479_) / len;
                     double dz = (runEnd.f_82481_ - runStart.f_82481_) / len;
                     // Adds 3 to each half-length; deck half-width is ceil(width / 2) + 1, so a
                     // road of width 5 gives 4.
                     bridges.add(new Bridge(mid.f_82479_, mid.f_82481_, dx, dz, len / 2 + 3,
                        (int) Math.ceil(road.width / 2) + 1, road.kind));
                  }
               }
               runStart = runEnd = null;
            }
         }
      }
   }

   static Vec3 along(List<Vec3> pts, double dist) {
      for (int i = 0; i + 1 < pts.size(); i++) {
         Vec3 a = pts.get(i), b = pts.get(i + 1);
         double len = Math.sqrt(a.m_82557_(b));
         // The last segment takes any remaining distance, and the fraction is capped at 1, so
         // distances past the end return the final point.
         if (dist <= len || i + 2 == pts.size()) return a.m_165921_(b, len == 0 ? 0 : Math.min(1, dist / len));
         dist -= len;
      }
      // Reached only for a list with fewer than two points.
      return pts.get(0);
   }

   /** How beaten-up a spot is: 0 pristine → 1 heavily damaged; peaks around the flags. */
   public double damage(double x, double z) {
      // Background damage: 0.45 along the line x = 0, falling toward 0.05 with a Gaussian width of
      // 380 in x.
      double d = 0.05 + 0.4 * Math.exp(-x * x / (2 * 380.0 * 380.0));
      for (Site s : flags) {
         double r = Math.hypot(x - s.x, z - s.z);
         // Each flag adds a Gaussian bump of height 0.85 and width 130, and the maximum is kept
         // rather than the sum.
         d = Math.max(d, 0.85 * Math.exp(-r * r / (2 * 130.0 * 130.0)));
      }
      return Math.min(1.0, d);
   }

   public boolean contains(double worldX, double worldZ) {
      double x = worldX - origin.m_123341_(), z = worldZ - origin.m_123343_();
      // The bounds are half-open: -half is inside and half is outside, on both axes.
      return x >= -half && x < half && z >= -half && z < half;
   }

   public Vec3 toWorld(double x, double z) {
      // Y is always taken from origin.
      return new Vec3(origin.m_123341_() + x, origin.m_123342_(), origin.m_123343_() + z);
   }

   // === deterministic placement noise ===

   public static double hash01(long salt, long a, long b) {
      long h = salt * 0x9E3779B97F4A7C15L + a * 0xC13FA9A902A6328FL + b * 0x16A09E667F3BCC79L;
      h ^= h >>> 33;
      h *= 0xFF51AFD7ED558CCDL;
      h ^= h >>> 33;
      h *= 0xC4CEB9FE1A85EC53L;
      h ^= h >>> 33;
      // The top 53 bits, scaled by 2^-53, give a value in [0, 1), and the same three inputs always
      // give the same value.
      return (h >>> 11) * (1.0 / (1L << 53));
   }
}
