package cn.galritra.apptest;

public final class R {
        private R() {
        }
}
