// The checkout page's script: gets the publishable key and a Checkout session, then sends the buyer there.
Promise.all([fetch('/merchant/stripe-key'), fetch('/merchant/create-session')].map(p => p.then(r => r.json())))
    .then(([key, session]) => {
        if (!session['session-key']) {
            document.getElementById('status').textContent = 'Please sign in to check out.';
            return;
        }
        Stripe(key['stripe-key']).redirectToCheckout({ sessionId: session['session-key'] });
    });
