/*
 * Turns touches on a gesture overlay into jog commands and reports each step to a listener as a
 * numeric action code. Touch-down in the bottom-right corner reports codes 6 and 1 and skips the
 * code 2 that other zones report; the bottom strip allows X only, the right strip Y only, and the
 * main area both. Each move builds a drag command whose speed grows with the distance from the
 * start point (code 3). At the end, the answer to code 7 decides between a tap step chosen by the
 * start point (code 4) and code 5. attach must run first, because it sets the listener and the
 * zone sizes.
 */
package de.telneria.g_code2grbl;

import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class JogGestureController implements GestureOverlayView.OnGestureListener {
    interface JogListener {
        /**
         * Callback for jogging actions.
         * @param mode:   code of the jogging action
         * @param cmd:    JogCommand to send, or null
         * @return result of the action, used by onGestureEnded to choose between a single jog and cancel
         */
        boolean onJog(int mode, JogCommand cmd);
    }

    /**
     * Both points are updated in place. startPoint keeps the touch-down position that drag offsets
     * and tap zones are measured from, and it is the view centre after attach.
     */
    private final Point currentPoint = new Point(0, 0);
    private final Point startPoint = new Point(0, 0);
    private GestureOverlayView view;
    private JogListener callback;
    private int viewWidth;
    private int viewHeight;
    private int speedFactor = 8;
    private int maxSpeed = 1000;    // mm/min
    private int minSpeed = 100;     // mm/min
    /**
     * X and Y limits at four fifths of the view size. Points beyond zoneX form the right strip,
     * and points beyond zoneY form the bottom strip, since screen y grows downward.
     */
    private int zoneX;
    private int zoneY;
    private int deadZone = 100;
    /**
     * A feed in mm/min divided by this gives the step length per jog line. updateFeedScale sets it
     * to the preference value times 60, so 10 per second gives 600, and 1200 mm/min then becomes 2
     * mm. It is static, so every instance and toDistance share it.
     */
    private static double feedScale = 9000.0;

    /**
     * While false, moves send nothing, the end of a touch reports only code 1, and the gesture
     * trail is drawn red.
     */
    private boolean enabled = true;
    private boolean moveX = true;
    private boolean moveY = true;

    public JogGestureController() {
        if (DebugFlags.isEnabled(33554432L)) {
            Log.i("G-Code2GRBL Jog", "constructor");
        }
    }

    public void attach(GrblControlFragment fragment, View fragmentView) {
        // GrblControlFragment implements JogListener
        if(fragment == null) {
            throw new RuntimeException("fragmentGrblControl must implement JoggingInterface");
        }

        this.callback = fragment;
        this.view = fragmentView.findViewById(R.id.VID_M_Gesture);
        view.addOnGestureListener(this);
        view.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
            @Override
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                // Gestures not used for recognition, only touch events for jogging
            }
        });

        // The layout params must hold exact pixel sizes; the Android match-parent and wrap-content
        // constants are negative and would make every zone limit negative.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;

        deadZone = (viewWidth / 30);
        zoneX = viewWidth * 4 / 5;
        zoneY = viewHeight * 4 / 5;
        // Needs callback and view to be set already. The view is still enabled at this point, so
        // this call hides it and reports code 1.
        hide();
        startPoint.x = viewWidth/2;
        startPoint.y = viewHeight/2;
    }

    public void setEnabled(boolean state) {
        enabled = state;
        if(enabled) {
            view.setGestureColor(Color.GREEN);
            view.setUncertainGestureColor(Color.GREEN);
        } else {
            view.setGestureColor(Color.RED);
            view.setUncertainGestureColor(Color.RED);
        }
    }

    public static void updateFeedScale() {feedScale = Preferences.getJogCommandsPerSecond() * 60.0;}

    public void show(boolean enabled_) {
        if (DebugFlags.isEnabled(33554432L)) {
            Log.i("G-Code2GRBL Jog", "visible");
        }

        maxSpeed = Preferences.getJogMaxSpeed();
        minSpeed = Preferences.getJogMinSpeed();

        updateFeedScale();
        // Integer division: a max of 1000 and a min of 100 give 9. minSpeed must be non-zero, or
        // this throws ArithmeticException.
        speedFactor = (maxSpeed - minSpeed) / minSpeed;
        view.setEnabled(true);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        setEnabled(enabled_);
    }

    public void hide() {
        // Acts only while the view is enabled, so repeated calls report code 1 only once.
        if(view.isEnabled()) {
            if (DebugFlags.isEnabled(33554432L)) {
                Log.i("G-Code2GRBL Jog", "invisible");
            }

            view.setEnabled(false);
            view.setVisibility(View.INVISIBLE);
            callback.onJog(1, null);
        }
    }

    /**
     * The sign is applied after MathUtils.clamp with bounds 0.1 and 10.0, so the direction comes
     * only from the backward flag.
     */
    private static double qualifyDistance(boolean backward, double distance) {
        if (DebugFlags.isEnabled(67108864L)) {
            Log.i("G-Code2GRBL Jog", "qualify distance " + distance);
        }

        distance = MathUtils.clamp(distance, 0.1, 10.0);
        if (backward) {
            distance = -distance;
        }
        return distance;
    }


    /**
     * Converts a feed in mm/min to a forward step through feedScale; for example, 1200 with a
     * feedScale of 600 gives 2.0.
     */
    public static double toDistance(int feed) {
        return qualifyDistance(false, feed / feedScale);
    }

    /**
     * Calculate drag jog command based on finger position relative to the touch start point.
     * Distributes the distance proportionally between X and Y based on trajectory.
     */
    private JogCommand jogFromDrag(Point p) {
        int lenX = 0;
        int lenY = 0;
        boolean allowNegX = false;
        boolean allowNegY = false;

        if (moveX) {
            // Screen x grows to the right, so a finger left of the start gives a negative X jog.
            lenX = Math.abs(p.x - startPoint.x);
            allowNegX = p.x - startPoint.x < 0;
        }

        if (moveY) {
            // Screen y grows downward, so a finger below the start means negative Y, and moving up
            // jogs +Y.
            allowNegY = startPoint.y - p.y < 0;
            lenY = Math.abs(startPoint.y - p.y);
        }

        // maxRadius is half of zoneX. The speed below is evaluated left to right in integers, so
        // it rises in whole multiples of minSpeed. With width 900, maxRadius is 360 and deadZone
        // is 30; a 210 px offset gives 180*9/360 = 4, times 100 gives 400 mm/min, which is then
        // bounded by minSpeed and maxSpeed. Offsets inside the dead zone give a negative value
        // that ends at minSpeed.
        final int maxRadius = zoneX/2;

        // Calculate overall speed based on distance from start point
        int newSpeed = MathUtils.clampInt(
                (Math.max(lenX, lenY) - deadZone) * speedFactor / maxRadius * minSpeed,
                minSpeed, maxSpeed);

        double distance = newSpeed / feedScale;

        // An axis moves only once its own offset passes the dead zone, so a small wobble on the
        // other axis adds no motion.
        boolean doX = moveX && lenX > deadZone;
        boolean doY = moveY && lenY > deadZone;

        if (doX && doY) {
            // Distribute distance proportionally to trajectory components
            double ratio = (double) lenX / lenY;
            // distance = hypot(dX,dY) = hypot(a*r, b*r), ratio = a/b, Pythagoras:
            // d² = a²r² + b²r², solving for a:
            // a = sqrt( d² / (( b / a )² + 1) )
            // a = sqrt( d² / ( 1/ratio²  + 1) )
            // b = sqrt( d² / (   ratio²  + 1) )
            distance = qualifyDistance(false, distance);
            // lenY is above the dead zone here, so ratio has a non-zero divisor. The two parts
            // keep the finger's direction and combine to distance: equal offsets give ratio 1 and
            // dX = dY = distance divided by sqrt 2, about 0.71 for 1 mm. Each part then passes
            // through qualifyDistance again, so the logged hypotenuse can differ from distance.
            double distSqrd = distance * distance;
            double dX = Math.sqrt( distSqrd / ( 1.0/(ratio*ratio) + 1.0 ) );
            double dY = Math.sqrt( distSqrd / ( ratio*ratio + 1.0 ) );
            if (DebugFlags.isEnabled(67108864L)) {
                Log.i("G-Code2GRBL Jog", "qualify hypothenuse " + Math.sqrt(dX*dX + dY*dY) + " distance " + distance);
            }
            return new JogCommand(true, qualifyDistance(allowNegX, dX), true, qualifyDistance(allowNegY, dY), newSpeed);
        } else if (!doX && !doY) {
            // Deadzone - no movement
            return new JogCommand();
        } else {
            // Single axis movement
            return new JogCommand(doX, qualifyDistance(allowNegX, distance), doY, qualifyDistance(allowNegY, distance), newSpeed);
        }
    }

    /**
     * Calculate tap jog command based on touch zone.
     */
    private JogCommand jogFromTap(Point p) {
        boolean tapX = false;
        boolean tapY = false;
        // Both axes start with the same positive single step from Preferences, and the checks
        // below flip the sign to set the direction. The zone is taken from the touch-down point,
        // not from where the finger lifted.
        double stepX = Preferences.getJogSingleStep();
        double stepY = Preferences.getJogSingleStep();

        final int touchZone = p.getZone();

        // In the main zone the area is split into thirds of zoneX and zoneY: left third -X, right
        // third +X, top third +Y, bottom third -Y. Corners give diagonal steps, and the middle
        // cell gives an empty command. With zoneX 720, x below 240 jogs -X and x above 480 jogs
        // +X.
        if(touchZone == 4) {
            if(p.x < (zoneX/3)) {
                tapX = true;
                stepX = -stepX;
                if (DebugFlags.isEnabled(33554432L)) {
                    Log.i("G-Code2GRBL Jog", "jogDataFromSingleTouch -X");
                }
            }
            if(p.x > (zoneX*2/3)) {
                tapX = true;
                if (DebugFlags.isEnabled(33554432L)) {
                    Log.i("G-Code2GRBL Jog", "jogDataFromSingleTouch +X");
                }
            }
            if(p.y < (zoneY/3)) {
                tapY = true;
                if (DebugFlags.isEnabled(33554432L)) {
                    Log.i("G-Code2GRBL Jog", "jogDataFromSingleTouch +Y");
                }
            }
            if(p.y > (zoneY*2/3)) {
                tapY = true;
                stepY = -stepY;
                if (DebugFlags.isEnabled(33554432L)) {
                    Log.i("G-Code2GRBL Jog", "jogDataFromSingleTouch -Y");
                }
            }
        } else {
            // In the bottom strip, the halves of zoneX pick -X or +X; in the right strip, the
            // lower half of zoneY picks -Y. Zones 1 and 5 leave both axes off, and tap steps
            // always use the maximum jog speed.
            if(touchZone == 2) {
                if (p.x < (zoneX/2)) {
                    stepX = -stepX;
                }
                tapX = true;
            }
            if(touchZone == 3) {
                if (p.y > (zoneY/2)) {
                    stepY = -stepY;
                }
                tapY = true;
            }
        }

        return new JogCommand(tapX, stepX, tapY, stepY, Preferences.getJogMaxSpeed());
    }

    @Override
    public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {

            startPoint.x = (int)event.getX();
            startPoint.y = (int)event.getY();

            // A point outside the view (zone 5) matches no case and keeps the previous moveX and
            // moveY.
            switch (startPoint.getZone()) {
                case 2:
                    moveX = true;
                    moveY = false;
                    break;
                case 3:
                    moveX = false;
                    moveY = true;
                    break;
                case 4:
                    moveX = true;
                    moveY = true;
                    break;
                case 1:
                    callback.onJog(6, null);
                    callback.onJog(1, null);
                    return;
            }

            callback.onJog(2, null);

            if (DebugFlags.isEnabled(33554432L)) {
                Log.i("G-Code2GRBL Jog", "onGestureStarted  moveEnabledX " + moveX + " moveEnabledY " + moveY);
            }
            if(!enabled) {
                callback.onJog(8, null);
            }
        }
    }

    @Override
    public void onGesture(GestureOverlayView overlay, MotionEvent event) {
        // Each move rebuilds the command from the current offset, so the speed follows the finger
        // continuously. Building it may also change the shared JogCommand feed word, while the
        // formatUnit call used for logging leaves that word untouched.
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            if (enabled) {
                currentPoint.x = (int)event.getX();
                currentPoint.y = (int)event.getY();

                JogCommand cmd = jogFromDrag(currentPoint);
                callback.onJog(3, cmd);

                if (DebugFlags.isEnabled(67108864L)) {
                    Log.i("G-Code2GRBL Jog", "onGesture  X " + currentPoint.x + " Y " + currentPoint.y + " " + cmd.formatUnit());
                }
            }
        }
    }

    @Override
    public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
        if(enabled) {
            // The result of code 7 decides the ending: false sends a tap step from the start zone
            // as code 4, and true reports code 5. Code 1 follows in either case.
            if(!callback.onJog(7, null)) {
                JogCommand cmd = jogFromTap(startPoint);
                callback.onJog(4, cmd);
                if (DebugFlags.isEnabled(67108864L)) {
                    Log.i("G-Code2GRBL Jog", "onGestureEnded jogDataFromSingleTouch");
                }
            } else {
                callback.onJog(5, null);
            }
            callback.onJog(1, null);
            if (DebugFlags.isEnabled(67108864L)) {
                Log.i("G-Code2GRBL Jog", "onGestureEnded enabled");
            }
        } else {
            if (DebugFlags.isEnabled(67108864L)) {
                Log.i("G-Code2GRBL Jog", "onGestureEnded disabled");
            }
            callback.onJog(1, null);
        }
   }

    @Override
    public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
        if(enabled) {
            // hide reports code 1 itself if the view was still enabled, so code 1 can arrive twice
            // here.
            hide();
            callback.onJog(6, null);
            callback.onJog(1, null);
            if (DebugFlags.isEnabled(67108864L)) {
                Log.i("G-Code2GRBL Jog", "onGestureCancelled enabled");
            }
        } else {
            callback.onJog(1, null);
            if (DebugFlags.isEnabled(67108864L)) {
                Log.i("G-Code2GRBL Jog", "onGestureCancelled disabled");
            }
        }
    }

    private class Point {
        public int x;
        public int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Zones: 5 outside the view, 1 beyond both limits (the bottom-right corner), 3 beyond
         * zoneX only, 2 beyond zoneY only, and 4 otherwise. With a 900x900 view, (800, 800) is
         * zone 1, (800, 100) is zone 3, and (100, 800) is zone 2.
         */
        public int getZone() {
            int zone = 4;

            if(x < 0 || x > viewWidth) {
                zone = 5;
            }
            if(y < 0 || y > viewHeight) {
                zone = 5;
            }
            if(zone == 4) {
                if (x > zoneX) {
                    if (y > zoneY) {
                        zone = 1;
                    } else {
                        zone = 3;
                    }
                } else {
                    if (y > zoneY) {
                        zone = 2;
                    }
                }
            }
            return zone;
        }
    }
}
