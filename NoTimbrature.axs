2026/12/16 05:56:24 No Timbrature 
