package unnamed;

import java.util.Vector;

import multime.MultiME;

/**
 * PathFinder.java Repräsentiert eine Wegsuche auf einer Hinderniskarte und
 * liefert den Weg zum Ziel als Liste von Wegpunkten.
 */
public final class PathFinder {

  public Vector closedNodes;
  private Vector openNodes;

  private int[][] grid; // Pathgrid (Hindernis-Karte)
  private int height;
  private int width;
  private int targetY;
  private int targetX;

  /**
   * The second argument is stored as height and the third as width. isWalkable checks coordinates
   * against them in that pairing.
   */
  public PathFinder( int grd[ ][ ], int breite, int hoehe ) {
    closedNodes = new Vector( );
    openNodes = new Vector( );

    grid = grd;
    height = breite;
    width = hoehe;
  }

  public final Vector findPath( int x, int y, int zielX, int zielY ) {
    this.targetY = zielY;
    this.targetX = zielX;

    openNodes.removeAllElements( );
    closedNodes.removeAllElements( );

    // 1. Starting Node hinzufügen
    AStarNode2 startNode = new AStarNode2( x, y );
    startNode.gScore = 0;
    startNode.hScore = heuristic( startNode.row, startNode.col );
    startNode.fScore = startNode.gScore + startNode.hScore;
    openNodes.addElement( startNode );

    AStarNode2 nextNode;

    int j = 0;

    // 2. Suche-Schleife
    while( j < 200 ) {
      // Bestes Element aussuchen
      if( ( nextNode = getBestOpenNode( ) ) == null ) {
        // An empty open list means every reachable tile was expanded without meeting the target.
        return null; // es war kein erreichbarer Ort angegeben, Pfadsuche ist
                   // fehlgeschlagen
      }

      // Wenn Ziel erreicht, fertig
      if( nextNode.row == zielX && nextNode.col == zielY ) {
        return buildPathToNode( nextNode );
      }

      j++;

      // sonst Nachfolger-Schleife
      expandNode( nextNode );

    }

    // Wenn wir hier angekommen sind, wurde das Ziel nicht erreicht, daher
    // schauen wir in allen Nodes, welches am Ziel am nächsten dran ist und
    // gehen den Weg nur dorthin
    nextNode = null;

    // Among the expanded nodes, the one with the smallest estimate is closest to the target. On a
    // tie, the earlier node wins.
    int k = 999999999;
    for( int l = 0; l < closedNodes.size( ); l++ ) {
      AStarNode2 node;
      if( ( node = (AStarNode2)closedNodes.elementAt( l ) ).hScore < k ) {
        k = node.hScore;
        nextNode = node;
      }
    }

    // Null is returned only when no node was expanded.
    return nextNode != null ? buildPathToNode( nextNode ) : null;
  }

  /**
   * Erstellt einen Pfad zum bestimmten Knoten zurück bis zum Startknoten
   */
  private Vector buildPathToNode( AStarNode2 target ) {
    if( target == null )
      return null; // Kann ja sein

    Vector path = new Vector( );
    // The walk stops once the next node has no parent, so the start node is never part of the
    // path. If the target is the start node itself, the path holds just that one waypoint.
    do {
      path.insertElementAt( makeWaypoint( target ), 0 );
      path.elementAt( 0 );
    } while( ( target = target.parent ) != null && target.parent != null );

    // Letzter ScrollPos hat die Richtungsangabe des Vorgängers übernommen
    if( path.size( ) >= 2 ) {
      ScrollPos letzter =
            (ScrollPos)path.elementAt( path.size( ) - 1 );

      letzter.direction =
            ( (ScrollPos)path.elementAt( path.size( ) - 2 ) ).direction;
    }

    return path;
  }

  /**
   * Erstellt aus einem AStarNode2 einen Wegpunkt
   */
  private static ScrollPos makeWaypoint( AStarNode2 node ) {
    // Grid x and y are swapped and scaled by 16 per tile, e.g. node x=3, y=5 gives ScrollPos(80,
    // 48, 0).
    return new ScrollPos( node.col * 16, node.row * 16,
                         0 );
  }

  /**
   * Betrachtet die vier Nachbarn des Knotens und verschiebt den Knoten
   * danach von der openList in die closedList
   */
  private void expandNode( AStarNode2 expanding ) {

    // The first argument of isWalkable is checked against width and used as the first grid index.
    // The second is checked against height.
    if( isWalkable( expanding.row - 1, expanding.col ) ) {
      relaxNeighbor( expanding, expanding.row - 1, expanding.col,
                    10 /* kosten für von knoten zu knoten */ );
    }

    if( isWalkable( expanding.row, expanding.col + 1 ) ) {
      relaxNeighbor( expanding, expanding.row, expanding.col + 1,
                    10 );
    }

    if( isWalkable( expanding.row + 1, expanding.col ) ) {
      relaxNeighbor( expanding, expanding.row + 1, expanding.col,
                    10 );
    }

    if( isWalkable( expanding.row, expanding.col - 1 ) ) {
      relaxNeighbor( expanding, expanding.row, expanding.col - 1,
                    10 );
    }

    // Node expandiert, in die closed List
    closedNodes.addElement( expanding );

    // und aus der openlist löschen
    for( int i = openNodes.size( ) - 1; i >= 0; i-- ) {
      AStarNode2 jenen;
      if( ( jenen = (AStarNode2)openNodes.elementAt( i ) ).row == expanding.row
            && jenen.col == expanding.col ) {
        openNodes.removeElementAt( i);
        break;
      }
    }
  }

  /**
   * Berechnet das "Estimate"-Kostenattribut eines Wegpunktes
   */
  private int heuristic( int x, int y ) {
    y = Math.abs( targetY - y );
    x = Math.abs( targetX - x );

    // Der Abstand der beiden Abstände voneinander wird noch subtrahiert
    return ( y + x ) * 500 - Math.abs( y - x ) * 200;
  }

  /**
   * Wird eine Position relaxt.
   */
  private void relaxNeighbor( AStarNode2 source, int newX, int newY,
                             int movementCost ) {
    AStarNode2 newNode = null;

    int newCost = source.gScore + movementCost;

    // nur wenn der Node nicht in der closedList ist
    if( indexOfNode( closedNodes, newX, newY ) == -1 ) {
      // Schauen, ob er schon in der openList ist
      int keifeindexinopenlist =
            indexOfNode( openNodes, newX, newY );

      if( keifeindexinopenlist != -1 ) {
        newNode =
              (AStarNode2)openNodes.elementAt( keifeindexinopenlist );

        // The parent changes only for a strictly cheaper cost. An equal cost keeps the first
        // parent.
        if( newNode.gScore > newCost ) {
          newNode.parent = source;
          newNode.gScore = newCost;
          newNode.fScore = newNode.gScore + newNode.hScore;
        }
      } else {
        // Ansonsten wird alles neu erstellt
        newNode = new AStarNode2( newX, newY );

        newNode.parent = source;
        newNode.gScore = newCost;
        newNode.hScore = heuristic( newNode.row, newNode.col );
        newNode.fScore = newNode.gScore + newNode.hScore;

        openNodes.addElement( newNode );
      }

    }
  }

  /**
   * Gibt den Index des Knotens in der übergebenen Liste zurück, wenn er
   * überhaupt darin existiert.
   */
  private static int indexOfNode( Vector list, int x, int y ) {
    for( int j = 0; j < list.size( ); j++ ) {
      AStarNode2 tempNode;
      if( ( tempNode = (AStarNode2)list.elementAt( j ) ).row == x
            && tempNode.col == y )
        return j;
    }

    return -1;
  }

  /** Gibt den besten Knoten aus der open list zurück. */
  private AStarNode2 getBestOpenNode( ) {
    // Nodes whose total is not below this start value are never picked. On equal totals, the
    // earlier node in the list wins. Returns null for an empty open list.
    int lowest = 999999999;
    AStarNode2 lowestNode = null;

    for( int i = 0; i < openNodes.size( ); i++ ) {
      AStarNode2 tmpNode;
      if( ( tmpNode = (AStarNode2)openNodes.elementAt( i ) ).fScore < lowest ) {
        lowest = tmpNode.fScore;
        lowestNode = tmpNode;
      }
    }
    return lowestNode;
  }

  /**
   * Berechnet, ob die Position begehbar ist
   * 
   * @param y
   *          das Y in der TILEMAP
   * @param x
   *          das X in der TILEMAP
   */
  private boolean isWalkable( int y, int x ) {

    // Wenn rechts, unten außerhalb ist, so ist das unmöglich :D
    if( x >= 0 && x < height && y >= 0 && y < width ) {
    } else {
      return false; // Unbegehbar
    }

    // Ansonsten entscheidet folgende Bedingung
    return ( grid[ y ][ x ] != 0 ) ? true : false;
  }

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("O00O000");
	}
  static {
		MultiME.classLoaded("O00O000");
	}

	public static void staticSuperCleaningRoutine(){
	}
}
