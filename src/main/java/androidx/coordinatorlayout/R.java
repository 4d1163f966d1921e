package androidx.coordinatorlayout;

public final class R {
    private R() {}
    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968684;
        public static int keylines = 2130968744;
        public static int layout_anchor = 2130968748;
        public static int layout_anchorGravity = 2130968749;
        public static int layout_behavior = 2130968750;
        public static int layout_dodgeInsetEdges = 2130968751;
        public static int layout_insetEdge = 2130968752;
        public static int layout_keyline = 2130968753;
        public static int statusBarBackground = 2130968959;
        private attr() {}
    }
    public static final class id {
        public static int bottom = 2131296326;
        public static int end = 2131296354;
        public static int left = 2131296382;
        public static int none = 2131296402;
        public static int right = 2131296414;
        public static int start = 2131296447;
        public static int top = 2131296478;
        private id() {}
    }
    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131755376;
        private style() {}
    }
    public static final class styleable {
        public static int[] CoordinatorLayout = { 2130968744, 2130968959 };
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = { 16842931, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753 };
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        private styleable() {}
    }
}
