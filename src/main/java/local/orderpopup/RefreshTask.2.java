package local.orderpopup;

class RefreshTask implements Runnable {
        private final HomeNearby.State state;

        RefreshTask(HomeNearby.State state) {
            this.state = state;
        }

        @Override
        public void run() {
            // Stops rescheduling once paused or closed, which ends the chain.
            if (!state.closed && state.resumed) {
                HomeNearby.load(state);
                // Repeats every 180 000 ms, that is 3 minutes.
                state.handler.postDelayed(this, 180_000);
            }
        }
    }
