// Placeholder for the OM SDK's service script (omsdk-v1.js), which the OM SDK's distribution ships and
// the SDK hands to each measured ad session. The script itself is not part of this repository.
